/*
 * Decodes a GIF stream into a list of fully composed frames, each kept with its delay, and also
 * offers a word-wrapping helper for text. load wraps the stream, readHeader reads the signature,
 * screen descriptor and global palette, and decodeFrames then dispatches on block markers. Each
 * image block goes through readImage, decodeImageData (LZW to palette indices) and renderFrame
 * (disposal plus compositing), and resetFrame carries the frame's rectangle and disposal on to the
 * next frame. Errors are not thrown but recorded in status, which the read loops check. The
 * composed image passes between frames through the shared AdView.currentImage and
 * AdView.previousImage fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GifDecoder {
	private DataInputStream input;
	/**
	 * status is 0 while decoding succeeds, 1 after a read or format error and 2 when load gets no
	 * stream; width and height are the logical screen size every frame is composed at.
	 */
	private int status, width, height;
	private boolean gctFlag;
	private int gctSize;
	private int[] globalColors;
	private int[] frameColors;
	private int[] colors;
	private int bgIndex, bgColor, lastBgColor;
	private boolean lctFlag, interlace;
	/**
	 * ix..ih are the current image's position and size on the screen; lrx..lrh keep the previous
	 * frame's rectangle for disposal method 2.
	 */
	private int lctSize, ix, iy, iw, ih, lrx, lry, lrw, lrh;
	/**
	 * Holds one data sub-block; a sub-block's length byte is at most 255, so 256 bytes suffice.
	 */
	private byte[] block;
	private int blockSize;
	private int dispose, lastDispose;
	private boolean transparency;
	private int delay;
	private int transIndex;
	/**
	 * LZW dictionary and output stack, sized for the 4096 codes of 12-bit codes and allocated on
	 * first use.
	 */
	private short[] prefix;
	private byte[] suffix;
	private byte[] pixelStack;
	private byte[] pixels;
	private int[] dest, lastPixels;
	private Vector frames;
	private int frameCount;
	private AdView owner;

	public GifDecoder() {
	}

	/**
	 * Wraps text into lines no wider than width pixels and returns them trimmed. Lines are built
	 * into one buffer separated by '|', which also serves as an explicit break in the input, and
	 * lines counts the separators to size the result. For example, with width 50 and "ab cd" where
	 * each word is 30 wide, "ab" gives x=30, a space is added, "cd" no longer fits, so a '|' goes
	 * before it and the result is {"ab", "cd"}.
	 */
	public static final String[] wrapText(String text, int width, Font font) {
		StringBuffer line=new StringBuffer("");
		int start=0;
		int length=text.length();
		int lines=1;

		// '|' marks a line break
		if(font.stringWidth(text)<=width) {
			// The whole text fits, so it is kept as is and only its explicit breaks are counted.
			for(int a=0; a<text.length(); a++)
				if((text.charAt(a)=='|'))
					lines++;
			line.append(text);
		} else {
			int x=0;

			for(int i=0; i<length; i++) {
				// A word ends at a space, an explicit break or the last character; on the last
				// character end moves past it so that character is included.
				if((text.charAt(i)==' ') ||
							(i==(length-1)) ||
							(text.charAt(i)=='|')) {
					int end=i;

					if(i==(length-1))
						end=length;

					int wordWidth=font.substringWidth(text, start, (end-start));

					if(wordWidth!=0) {
						if(wordWidth<=width) {

							if((x+wordWidth)<=width) {
								line.append(text.substring(start, end));
								x=(x+wordWidth);
							} else {

								// A break goes before the word unless it starts the text.
								if(start!=0)
									line.append('|');
								line.append(text.substring(start, end));
								x=wordWidth;
								lines++;
							}
						} else {
							// word wider than a line: split it
							int lastStart=start;
							int lastEnd=start;

							// A word wider than a line is split by character. If less than half
							// the current line is used, it is first filled with as many characters
							// as fit; the loop stops one past the fit, hence the decrement.
							if(x<(width/2)) {
								for(; (x+(font.substringWidth(
												text, lastStart, (lastEnd-lastStart)))<=width);
										lastEnd++);
								lastEnd--;
								line.append(text.substring(lastStart, lastEnd));
								lastStart=lastEnd;
							}

							// The rest of the word is cut into chunks that each fit a full line; a
							// chunk that ends mid-word drops the character that failed the width
							// test, and the chunk reaching the word's end is preceded by a hyphen
							// and break.
							while(lastStart<end) {
								lastEnd=lastStart;

								for(; ((font.substringWidth(text, lastStart, (
												lastEnd-lastStart)))<=width)&&(lastEnd<end); lastEnd++);

								if(lastStart!=0) {

									if(lastEnd!=end) {
										line.append('|');
										lastEnd--;
									} else {
										line.append("-|");
									}
								}

								line.append(text.substring(lastStart, lastEnd));
								x=font.substringWidth(text, lastStart, (lastEnd-lastStart));
								lastStart=lastEnd;
								lines++;
							}
						}
					}

					// An explicit break resets the line width; otherwise a space follows the word
					// only if more text follows and the space still fits.
					if(text.charAt(i)=='|') {
						line.append('|');
						lines++;
						x=0;
					} else if((i<(length-1))&&
											(x!=0)&&
													(x<=(width-font.stringWidth(" ")))) {
						line.append(" ");
						x+=font.stringWidth(" ");
					}

					start=i+1;
				}
			}
		}

		String[] result=new String[lines];
		int index=0;
		int st=0;

		length=line.length();

		for(int i=0; i<length; i++) {
			if(line.charAt(i)=='|') {
				result[index]=line.toString().substring(st, i).trim();
				index++;
				st=i+1;
			} else if(i==(length-1))
				result[index]=line.toString().substring(st, (i+1)).trim();
		}

		return result;
	}

	GifDecoder(AdView parent) {
		this.owner=parent;
		this.block=new byte[256];
		this.blockSize=0;
		this.dispose=0;
		this.lastDispose=0;
		this.transparency=false;
		this.delay=0;
	}

	/**
	 * Returns frame n's stored delay in milliseconds, or -1 when n is out of range.
	 */
	public final int getFrameDelay(int n) {
		this.delay=-1;

		if((n>=0)&&(n<this.frameCount)) {
			ImageEntry frame=(ImageEntry)this.frames.elementAt(n);
			this.delay=frame.delay;
		}

		return this.delay;
	}

	public final int getFrameTotal() {
		return this.frameCount;
	}

	public final Image getFirstFrame() {
		return this.getFrame(0);
	}

	/**
	 * Composes the current frame onto a full-screen pixel array, starting from the pixels of
	 * AdView.currentImage, which readImage has just created blank. Unless the previous frame's
	 * disposal is 0, the previous image becomes the base; disposal 2 then clears the previous
	 * rectangle to the previous background colour, or to 0 when this frame is transparent.
	 * Disposal 3 takes the base from the frame before the previous one: for the third frame
	 * frameCount is 3 and n is 1, so frame 0 is used; for the second, n is 0 and no base is
	 * copied.
	 */
	private void renderFrame() {
		int rgb=0;
		int index=0;
		int row;

		try {
			this.dest=new int[this.width*this.height];
			AdView.currentImage.getRGB(this.dest, 0, this.width, 0, 0, this.width, this.height);
		} catch(Exception e) {
			System.out.println("setPixel error - "+e.toString());
		}

		// apply the disposal method of the previous frame
		if(this.lastDispose>0) {
			if(this.lastDispose==3) {
				int n=(this.frameCount-2);

				if(n>0)
					AdView.previousImage=this.getFrame((n-1));
				else
					AdView.previousImage=null;
			}

			if(AdView.previousImage!=null) {

				try {
					this.lastPixels=new int[this.width*this.height];
					AdView.previousImage.getRGB(this.lastPixels, 0, this.width, 0, 0, this.width,
							this.height);
				} catch(Exception mg) {
					System.out.println("setPixel error - "+mg.toString());
				}

				System.arraycopy(this.lastPixels, 0, this.dest, 0, this.width*this.height);

				if(this.lastDispose==2) {
					int color=0;

					if(!this.transparency)
						color=this.lastBgColor;

					for(int i=0; i<this.lrh; i++) {
						int yo=(this.lry+i)*this.width;
						int bs=yo+this.lrx;
						int be=bs+this.lrw;

						for(int dh=bs; dh<be; dh++)
							this.dest[dh]=color;
					}
				}
			}
		}

		// Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
		// from 2, then every 2nd from 1; i counts source rows and iline gives the destination row.
		int pass=1;
		int inc=8;
		int iline=0;

		for(int i=0; i<this.ih; i++) {
			row=i;

			if(this.interlace) {
				if(iline>=this.ih) {
					pass++;

					switch(pass) {
						case 2:
							iline=4;
							break;
						case 3:
							iline=2;
							inc=4;
							break;
						case 4:
							iline=1;
							inc=2;
						default:
					}
				}

				row=iline;
				iline+=inc;
			}

			row+=this.iy;

			// Rows below the screen are skipped and each row is clipped at the screen's right
			// edge, while sx still starts each source row at i*iw.
			if(row<this.height) {
				int rowStart=row*this.width;
				int dx=rowStart+this.ix;
				int maxx=dx+this.iw;

				if((rowStart+this.width)<maxx)
					maxx=rowStart+this.width;

				int sx=i*this.iw;

				while(dx<maxx) {
					index=(this.pixels[sx++]&0xff);
					rgb=this.colors[index];

					// Table entries are opaque, so 0 only comes from the transparent entry
					// readImage zeroed or an index past the real colours; those pixels keep the
					// base colour.
					if(rgb!=0)
						this.dest[dx]=rgb;
					dx++;
				}
			}
		}

		AdView.currentImage=Image.createRGBImage(this.dest, this.width, this.height, false);
	}

	/**
	 * Returns the composed image of frame n, or null when n is out of range.
	 */
	public final Image getFrame(int n) {
		ImageEntry frame=null;
		Image im=null;

		if((n>=0)&&(n<this.frameCount)) {
			frame=(ImageEntry)this.frames.elementAt(n);
			im=frame.image;
		}

		return im;
	}

	/**
	 * Decodes the whole stream and returns status: 0 on success, 1 on a read or format error, 2
	 * for a null stream. Frames decoded before an error stay available, and a non-null stream is
	 * closed in every case.
	 */
	public final int load(InputStream in) {
		this.status=0;

		this.frameCount=0;
		this.frames=new Vector();

		this.globalColors=null;
		this.frameColors=null;

		if(in!=null) {

			if(!(in instanceof DataInputStream))
				this.input=new DataInputStream(in);
			else
				this.input=(DataInputStream)in;
			this.readHeader();

			if(!this.hasError()) {
				this.decodeFrames();

				if(this.frameCount<0)
					this.status=1;
			}
		} else
			this.status=2;

		if(in!=null) {
			try {
				in.close();
			} catch(IOException mt) {
			}
		}

		return this.status;
	}

	private boolean hasError() {
		if(this.status==0)
			return false;
		else
			return true;
	}

	/**
	 * Returns the next byte, or -1 at end of stream without setting an error; an IOException sets
	 * status 1 and yields 0.
	 */
	private int readByte() {
		int value=0;

		try {
			value=this.input.read();
		} catch(IOException mg) {
			this.status=1;
		}

		return value;
	}

	/**
	 * Reads one length-prefixed sub-block into block and returns the data bytes read; a zero
	 * length, the block terminator, returns 0. It loops because read may return fewer bytes than
	 * asked, and a short read sets status 1.
	 */
	private int readBlock() {
		this.blockSize=this.readByte();
		int n=0;

		if(this.blockSize>0) {

			try {
				int count=0;

				while(n<this.blockSize) {

					if((count=this.input.read(
							this.block, n, (this.blockSize-n)))==-1)
						break;
					n+=count;
				}
			} catch(IOException mg) {
			}

			if(n<this.blockSize)
				this.status=1;
		}

		return n;
	}

	/**
	 * Turns ncolors RGB triples into opaque ARGB values in a 256-entry table, so any byte index is
	 * in range and unused entries are 0. Returns null and sets status 1 if the stream ends early.
	 */
	private int[] readColorTable(int ncolors) {
		int nbytes=(3*ncolors);
		int table[]=null;
		byte[] c=new byte[nbytes];
		int n=0;

		try {
			while(n<nbytes) {
				c[n]=this.input.readByte();
				n++;
			}
		} catch(IOException mt) {
		}

		if(n<nbytes)
			this.status=1;
		else {
			table=new int[256];
			int i=0;
			int j=0;

			while(i<ncolors) {
				int r=(c[j++]&0xff);
				int g=(c[j++]&0xff);
				int b=(c[j++]&0xff);
				table[i++]=(0xff000000|(r<<16)|(g<<8)|b);
			}
		}

		return table;
	}

	/**
	 * Reads blocks until the trailer 0x3b or an error: 0x2c starts an image, 0x21 an extension,
	 * stray 0x00 bytes are ignored and any other byte, including -1 at end of stream, sets status
	 * 1.
	 */
	private void decodeFrames() {
		boolean done=false;

		while(!done&&!this.hasError())
			switch(this.readByte()) {
				case 0x2c:
					this.readImage();
					break;
				case 0x21:
					switch(this.readByte()) {
						// graphic control extension
						case 0xf9:
							this.readByte();
							int packed=this.readByte();
							// Disposal comes from bits 2-4 and transparency from bit 0; disposal 0
							// is treated as 1.
							this.dispose=((packed&0x1c)>>2);

							if(this.dispose==0)
								this.dispose=1;
							this.transparency=((packed&1)!=0);
							// The stored value is in hundredths of a second, so 5 becomes 50 ms.
							this.delay=(this.readShort()*10);

							this.transIndex=this.readByte();
							this.readByte();
							break;
						// application extension
						case 0xff:
							// The first sub-block holds an 11-character identifier; the remaining
							// sub-blocks are skipped in both branches.
							this.readBlock();
							String app="";

							for(int i=0; i<11; i++)
								app+=((char)this.block[i]);

							if(app.equals("NETSCAPE2.0"))
								this.skipAppExtension();
							else
								this.skipExtension();
							break;
						default:
							this.skipExtension();
					}
					break;
				case 0x3b:
					done=true;
					break;
				case 0x00:
					break;
				default:
					this.status=1;
			}
	}

	/**
	 * Checks only that the 6-byte signature starts with "GIF", then reads the screen descriptor
	 * and, if flagged, the global table and background colour.
	 */
	private void readHeader() {
		String id="";

		for(int i=0; i<6; i++)
			id+=((char)this.readByte());

		if(!id.startsWith("GIF")) {
			this.status=1;

			return;
		}

		this.readLSD();

		if(this.gctFlag&&!this.hasError()) {
			this.globalColors=this.readColorTable(gctSize);

			if(this.globalColors!=null)
				this.bgColor=this.globalColors[bgIndex];
		}
	}

	private void skipAppExtension() {
		do {
			this.readBlock();
		} while((this.blockSize>0)&&!this.hasError());
	}

	/**
	 * Little-endian: bytes 0x40 then 0x01 give 320.
	 */
	private int readShort() {
		return (this.readByte()|(this.readByte()<<8));
	}

	private void skipExtension() {
		do {
			this.readBlock();
		} while((this.blockSize>0)&&!this.hasError());
	}

	private void readLSD() {
		this.width=this.readShort();
		this.height=this.readShort();

		int packed=this.readByte();
		this.gctFlag=((packed&0x80)!=0);
		// Size is 2 to the power (low 3 bits + 1): bits 0 give 2 colours, bits 7 give 256.
		this.gctSize=(2<<(packed&7));
		this.bgIndex=this.readByte();
		// pixel aspect ratio, unused
		this.readByte();
	}

	private void readImage() {
		this.ix=this.readShort();
		this.iy=this.readShort();
		this.iw=this.readShort();
		this.ih=this.readShort();

		int packed=this.readByte();
		this.lctFlag=((packed&0x80)!=0);
		this.interlace=((packed&0x40)!=0);
		this.lctSize=(2<<(packed&7));

		// A local table applies to this frame only; with the global table, the background colour
		// becomes 0 when the background index is the transparent one.
		if(lctFlag) {
			this.frameColors=this.readColorTable(lctSize);
			this.colors=this.frameColors;
		} else {
			this.colors=this.globalColors;

			if(this.bgIndex==this.transIndex)
				this.bgColor=0;
		}

		int savedColor=0;

		// Zeroing the transparent entry makes renderFrame leave those pixels alone; as the global
		// table may be in use, the colour is put back after rendering.
		if(this.transparency&&this.colors!=null) {
			savedColor=this.colors[transIndex];
			this.colors[transIndex]=0;
		}

		this.checkLocalColors();

		if(!this.hasError())
			this.decodeImageData();

		if(!this.hasError()) {

			this.frameCount++;

			AdView.currentImage=
					Image.createImage(this.width, this.height);
			this.renderFrame();
			this.frames.
					addElement(new ImageEntry(AdView.currentImage, this.delay));

			if(this.transparency)
				this.colors[transIndex]=savedColor;

			this.resetFrame();

			// The first frame goes to the owner at once with progress 100, so it can be shown
			// while later frames decode.
			if(this.frameCount==1)
				synchronized(this) {
					owner.frameImage=
							this.getFrame(0);
					owner.progress=100;
					owner.downloading=false;
				}
		}
	}

	private void checkLocalColors() {
		if(this.colors==null)
			this.status=1;
	}

	// LZW decoding of the image data into pixels
	private void decodeImageData() {
		// LZW-decodes iw*ih palette indices into pixels, reusing the buffer when it is large
		// enough.
		int npix=(this.iw*this.ih);

		if((this.pixels==null)||(this.pixels.length<npix))
			this.pixels=new byte[npix];

		if(this.prefix==null)
			this.prefix=new short[4096];

		if(this.suffix==null)
			this.suffix=new byte[4096];

		if(this.pixelStack==null)
			this.pixelStack=new byte[4097];

		// With a minimum code size of 8 the clear code is 256, the end code 257, the first free
		// code 258, and codes start at 9 bits.
		int dataSize=this.readByte();
		int clearFlag=(1<<dataSize);
		int endOfInformation=(clearFlag+1);
		int avail=(clearFlag+2);
		int codeOld=-1;

		int codeSize=(dataSize+1);
		int codeMask=((1<<codeSize)-1);

		for(int i=0; i<clearFlag; i++) {
			this.prefix[i]=0;
			this.suffix[i]=((byte)i);
		}

		int blockIndex=0;
		int sp=0;
		int first=0;
		int top=0;
		int counter=0;
		int pixelIndex=0;
		int datum=0;

		// Bits from the sub-blocks collect in datum, lowest first, with top counting them; a code
		// is taken once top reaches codeSize. Decoded strings land reversed on pixelStack, popped
		// one pixel per loop.
		while(pixelIndex<npix) {

			if(sp==0) {

				if(top<codeSize) {

					if(counter==0) {
						counter=this.readBlock();

						if(counter<=0)
							break;
						blockIndex=0;
					}

					datum+=((block[blockIndex]&0xff)<<top);

					top+=8;
					blockIndex++;
					counter--;

					continue;
				}

				int code=(datum&codeMask);
				datum>>=codeSize;
				top-=codeSize;

				// A code past the next free one, or the end code, stops decoding; remaining pixels
				// are zero-filled below.
				if((code>avail)||(code==endOfInformation))
					break;

				if(code==clearFlag) {
					codeSize=(dataSize+1);
					codeMask=((1<<codeSize)-1);

					avail=(clearFlag+2);
					codeOld=-1;

					continue;
				}

				if(codeOld==-1) {
					this.pixelStack[sp++]=this.suffix[code];
					codeOld=code;
					first=code;

					continue;
				}

				int codeIn=code;

				// A code not yet in the table means the previous string plus its own first
				// character.
				if(code==avail) {
					this.pixelStack[sp++]=((byte)first);
					code=codeOld;
				}

				while(code>clearFlag) {
					this.pixelStack[sp++]=this.suffix[code];
					code=this.prefix[code];
				}

				first=(this.suffix[code]&0xff);

				// Stops at 4096 entries rather than growing the table.
				if(avail>=4096)
					break;

				this.pixelStack[sp++]=((byte)first);
				this.prefix[avail]=((short)codeOld);
				this.suffix[avail]=((byte)first);
				avail++;
				// At 9 bits the mask is 511; avail reaching 512 gives 10 bits and mask 1023.
				if(((avail&codeMask)==0)&&(avail<4096)) {
					codeSize++;
					codeMask+=avail;
				}
				codeOld=codeIn;
			}

			sp--;

			this.pixels[pixelIndex++]=this.pixelStack[sp];
		}

		for(int i=pixelIndex; i<npix; i++)
			this.pixels[i]=0;

		this.skipExtension();
	}

	/**
	 * Records this frame's disposal, rectangle, image and background for the next frame and clears
	 * the control extension values, so a frame without its own extension gets disposal 0, no
	 * transparency and no delay.
	 */
	private void resetFrame() {
		this.lastDispose=this.dispose;
		this.lrx=this.ix;
		this.lry=this.iy;
		this.lrw=this.iw;
		this.lrh=this.ih;

		AdView.previousImage=AdView.currentImage;

		this.lastBgColor=this.bgColor;
		this.frameColors=null;
		this.dispose=0;
		this.transparency=false;
		this.delay=0;
	}
}
