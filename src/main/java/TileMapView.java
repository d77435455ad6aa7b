/*
 * Keeps a scrolling tile-map view: loadWalls builds a one-row strip of 8x8 tiles from /Walls.bin,
 * loadMap reads a 32x32 cell map from a Maps<n>.dat resource, and drawCell paints single cells
 * into an off-screen 200x224 canvas of 25 by 28 cells that is used as a wrap-around buffer. Each
 * scroll method moves the view by one pixel. While it moves, it draws up to four cells per call of
 * the column or row coming into view into the spare canvas column leftCol or row bottomRow, and it
 * changes mapX or mapY after eight pixels. paint copies the canvas to the screen in up to four
 * clipped pieces whose sizes the scroll methods shift by one pixel per step. loadWalls must run
 * before loadMap, which reads wallSet and the tile sizes, and before any drawing, which needs
 * tileSheet; initViewport then fills the canvas before scrolling starts. drawCell, paint and the
 * scroll methods share drawX, drawY, tileOffsetX and tileOffsetY as scratch fields.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapView {
    final int slideLimit = 176;
    final int frameHeight = 200;
    final int resetLimit = 192;
    final int wrapBound = 216;
    final int pageLimit = 200;
    final int scrollLimit = 224;
    final int spriteCount = 22;
    final int brickRows = 25;
    /**
     * Number of visible cell columns. The canvas has one more column (indices 0 to 24), so
     * horizontal canvas indices above 24 wrap by subtracting brickRows (25).
     */
    final int tileHalf = 24;
    /**
     * Number of visible cell rows and the highest canvas row index, so row indices above 27 wrap
     * by subtracting cellRows (28).
     */
    final int spanRows = 27;
    final int rowCount = 25;
    final int cellRows = 28;
    final int gridWidth = 32;
    final int gridHeight = 32;
    final int bufferWidth = 256;
    final int bufferHeight = 256;
    final int panelHeight = 200;
    int reserved;
    int tileOffsetX;
    int tileOffsetY;
    int drawX;
    int drawY;
    short spareShort;
    /**
     * Map row of the cell being drawn during a left or right column fill; it is checked against
     * gridHeight so the fill stops at the map's last row.
     */
    int absRow;
    int columnIndex;
    /**
     * Set to 200 by the constructor; vertScroll is kept scaled by this value, and paint divides by
     * it to get a pixel row.
     */
    private int lineStep;
    /**
     * One 8-pixel-high strip with one 8x8 tile per sheet entry, each painted in its own palette;
     * drawCell draws the tile whose index equals a cell's palette nibble.
     */
    public Image tileSheet;
    /**
     * Pixel scroll position; the scroll methods return at once when these hit fixed values (-4 and
     * 72 horizontally, 1 and 56 vertically).
     */
    public int pixelX;
    public int pixelY;
    /**
     * Map cell at the view's top-left; changes only after eight pixels of scrolling in one
     * direction.
     */
    public int mapX;
    public int mapY;
    /**
     * Cells already drawn of the pending row above (colStepCount) and below (rowStepCount); each
     * row fill covers 24 cells, up to four per call.
     */
    public int colStepCount;
    public int rowStepCount;
    /**
     * Sub-cell scroll offsets, from -7 to 7 between calls; a negative value means the pending
     * column is on the left or the pending row is above.
     */
    public int fineY;
    /**
     * Rows already drawn of the pending column on the left (tileRunY) and on the right (tileRunX),
     * out of 28.
     */
    public int tileRunY;
    public int tileRunX;
    public int fineX;
    /**
     * Screen positions of the top and bottom, left and right pieces that paint copies from the
     * canvas; within this class bandY2 and bandX2 are set only by initViewport.
     */
    int bandY;
    int bandY2;
    int bandX;
    int bandX2;
    public int mapPixelWidth;
    public int mapPixelHeight;
    private int lineOffset;
    /**
     * Canvas row the bottom piece reads from, scaled by lineStep; each vertical step adds or
     * subtracts lineStep, and the value resets at 0 or at lineStep * tileHeight * 28.
     */
    private int vertScroll;
    /**
     * Heights of the top and bottom paint pieces; each vertical step shrinks one of them by one
     * pixel and grows the other.
     */
    private int topBandHeight;
    private int bottomBandHeight;
    private int bandOffsetX;
    /**
     * Canvas column the right piece starts from; it moves one pixel per horizontal step and resets
     * at 0 or at tileHeight * 25.
     */
    private int rightBandOffset;
    private int leftBandWidth;
    private int rightBandWidth;
    public int scale;
    public int tileFlag;
    byte tileHeight;
    byte tileWidth;
    int totalTiles;
    int bytesPerTile;
    int lastIndex;
    byte bitDepth;
    /**
     * Canvas row (0 to 27) that is off screen; pending rows above or below are drawn into it, and
     * it moves with the view each time mapY changes.
     */
    int bottomRow;
    /**
     * Canvas column (0 to 24) that is off screen; pending left or right columns are drawn into it.
     */
    int leftCol;
    /**
     * Canvas column that holds the view's first map column; view column c is at (colOffset + c)
     * wrapped into 0 to 24.
     */
    int colOffset;
    /**
     * Canvas row that holds the view's first row; view row r is at (rowOffset + r) wrapped into 0
     * to 27.
     */
    int rowOffset;
    public int tileStripCount;
    public int tileCount;
    /**
     * Cell position relative to mapX and mapY that drawCell reads; column -1 or 24 and row -1 or
     * 27 address the cells just outside the view.
     */
    public byte cellCol;
    public byte cellRow;
    public int extraCount;
    /**
     * Wall set last loaded; loadMap picks its palette pattern from this value, so loadWalls has to
     * run before it.
     */
    int wallSet = 1;
    private short[][] grid = null;
    private Image roomsImage;
    Image canvasImage;
    Graphics canvasGraphics;
    /**
     * Two bytes per cell: a low tile-index byte, then a byte whose bit 0 extends the index to 9
     * bits and whose upper nibble holds a palette row. The map is read in at offset 64, so
     * drawCell's row index R reads from byte R * 64 onward, which holds map row R - 1.
     */
    private byte[] mapData;
    /**
     * Filled from the stream before each readTileWord or readLeUnsigned call.
     */
    private byte[] readBuffer= null;
    private byte[] scratchBuffer= null;

    /**
     * Reads map mapNumber, counted from 1, with five maps of 2048 bytes per file, into mapData at
     * offset 64, then ORs a palette row into each cell. The resource name has no leading slash, so
     * it resolves relative to this class's package. Any exception is swallowed, and the size and
     * position resets below still run.
     */
    public void loadMap(int mapNumber) {
        try {
			// Example: map 7 gives file 2 and slot 1, so 2048 bytes are skipped before reading.
			int fileNumber = (mapNumber - 1) / 5 + 1;
			int mapInFile = (mapNumber - 1) % 5;
			
            InputStream in = getClass().getResourceAsStream("Maps" + fileNumber + ".dat");
            in.skip(mapInFile * 2048);
            in.read(mapData, 64, 2048);
			// store the palette row of each cell in the upper nibble of its second byte
			for (int i = 0; i < 32; i++) {
                int oddColumn = 0;
				for (int j = 0; j < 32; j++) {
					int cellIndex = 64 + (i * 32 + j) * 2;
					int paletteRow = 0;
					
					// Sets below 5 use palette row 0. Set 5 alternates 0 and 1 in a checkerboard
					// (row 1, column 1 gives 1, flipped to 0). Set 6 cycles 0 to 2 by map row,
					// sets 7 and 8 cycle 0 to 3, and higher sets give row % 2 + 2 * (column % 2),
					// which is 0 to 3.
					if( this.wallSet < 5 )
						paletteRow = 0;
                    else if( this.wallSet == 5 ) {
                        paletteRow = i % 2;

                        oddColumn = j % 2;
						
						if(oddColumn > 0) {
							paletteRow ++;
							if(paletteRow > 1)
								paletteRow = 0;
						}
					}
                    else if( this.wallSet < 7 )
                        paletteRow = i % 3;
                    else if( this.wallSet < 9 )
                        paletteRow = i % 4;
                    else
                        paletteRow = i % 2 + (j % 2) * 2;
					
					// This is an OR, not an assignment, so bits already in the upper nibble of the
					// byte read from the file stay set.
					mapData[cellIndex + 1] |= paletteRow << 4;
				}
			}

            in.close();
            in = null;
            System.gc();
        }
		catch(Exception ee) {};

        // bitDepth 4 gives 2 bytes per tile; any other value gives 4.
        bytesPerTile = 2;

        if(this.bitDepth != 4 )
            bytesPerTile = 4;
        
        // Map size in pixels, using the tileWidth and tileHeight from the last loadWalls call.
        mapPixelWidth = 32 * tileWidth;
        mapPixelHeight = 32 * tileHeight;
        pixelX = 0;
        pixelY = 0;
        mapX = 0;
        mapY = 0;
        System.gc();
    }

    /**
     * Redraws the whole visible area into the canvas for a view whose top-left map cell is
     * (startX, startY), then resets the ring-buffer offsets, fill counters and paint pieces.
     */
    public void initViewport(int startX, int startY, boolean keepState) {
        int i, j;
        bottomRow = 199;
        cellCol = 0;
        bandY = -8;
        bandY2 = -8;
        bandX = -8;
        bandX2 = -8;
        colStepCount = 0;
        rowStepCount = 0;
        fineY = 0;
        mapX = startX;
        mapY = startY;
        tileRunY = 0;
        tileRunX = 0;
        fineX = 0;
        // Draws 27 rows by 24 columns into canvas cells (j, i). It skips columns whose map column
        // would be 32 or more, and rows whose startY + i reaches 33. drawX and drawY are set for
        // every cell because drawCell shifts them into pixels.
        for (i = 0; i < spanRows; i++) {
            if (startY + i < gridHeight+1) {
                cellRow = (byte) i;
                for (j = 0; j < tileHalf; j++) {
                    if (startX + j < gridWidth) {
                        drawX = j;
                        drawY = i;
                        cellCol = (byte) j;
                        drawCell();
                    }
                }
            }
        }
        // After the full redraw, the spare row is 27 and the spare column is 24, and view row 0
        // and column 0 sit at canvas row 0 and column 0.
        bottomRow = spanRows;
        leftCol = tileHalf;
        colOffset = 0;
        rowOffset = 0;
        lineOffset = 0;
        topBandHeight = wrapBound;
        bottomBandHeight = 0;
        vertScroll = lineStep * tileHeight * cellRows;
        bandOffsetX = 0;
        leftBandWidth = 200;
        rightBandWidth = 0;
        rightBandOffset = tileHeight * rowCount;
        pixelX = mapX << 3;
        pixelY = mapY << 3;
        // Final paint layout: a 1-pixel top piece at y 215, and a bottom piece 200 + 25 - 2 = 223
        // high that reads from canvas row vertScroll / lineStep = 1. There is a 1-pixel left piece
        // at x 191 and a right piece 199 wide that starts at canvas column 1.
        bandY = 215;
        topBandHeight = 1;
        bottomBandHeight = frameHeight + rowCount - 2;
        vertScroll = lineStep; 
        // With startY 0 this leaves pixelY at 1, the value at which scrollUp returns at once.
        pixelY++;
        bandX = resetLimit - 1;
        leftBandWidth = 1;
        rightBandWidth = 199;
        rightBandOffset = 1; 
        pixelX++;
        return;
    }

    /**
     * Reads wall set wallSet from /Walls.bin, scales its palettes by the stage colour factors in
     * GameCanvas, and renders every tile into tileSheet in its own palette. Set 7 is read as set
     * 10. Failures are printed, and fields assigned before the failure keep their new values.
     */
    public void loadWalls(int wallSet) {
        try {
            if (wallSet == 7) {
                wallSet = 10;
            }
			
            this.wallSet = wallSet;
            InputStream stream = getClass().getResourceAsStream("/Walls.bin");
            // The file starts with a table of two-byte little-endian offsets, one per set, and the
            // entry's value is skipped from the position just after the entry. Java evaluates the
            // two read calls left to right, so the first byte read is the low byte.
            stream.skip((wallSet - 1) * 2);
            stream.skip(stream.read() + (stream.read() << 8));
            // Set header: colours per palette, palette count, a 16-bit tile count, tile width and
            // height, then two more 16-bit counts.
            int colorsPerPalette = stream.read();
			int paletteCount = stream.read();
            stream.read(readBuffer);
            int sheetTileCount = readLeUnsigned();
            tileWidth = (byte) stream.read();
            tileHeight = (byte) stream.read();
            stream.read(readBuffer);
            tileCount = readLeUnsigned();
            stream.read(readBuffer);
            tileStripCount = readLeUnsigned();
			int[][] colors = new int[paletteCount][colorsPerPalette];
			for (int i = 0; i < paletteCount; i++) {
				for (int j = 0; j < colorsPerPalette; j++) {
				        stream.read(readBuffer);
					// Each colour is 12 bits with 4 bits for each of red, green and blue; 0x0F80
					// gives r 15, g 8, b 0.
					short k =readTileWord();
					byte r = ((byte)((k >> 8) & 0x0f));
					byte g = ((byte)((k >> 4) & 0x0f));
					byte b = ((byte)(k & 0x0f));
					
                    // Each channel is multiplied by the stage factor and divided by 20, so a
                    // factor of 20 leaves it unchanged; the result is clamped to 0 to 15.
                    r = (byte) (r*GameCanvas.stageRed[GameCanvas.stageIndex]/20);
                    if(r<0)
                        r = 0;
					if(r>15)
                        r=15;
                    g = (byte) (g*GameCanvas.stageGreen[GameCanvas.stageIndex]/20);
                    if(g<0)
                         g = 0;
					if(g>15)
                         g=15;
                    b = (byte) (b*GameCanvas.stageBlue[GameCanvas.stageIndex]/20);
                    if(b<0)
                         b = 0;
					if(b>15)
                         b=15;
					
					// Moves each 4-bit channel to the top of its 8-bit field: r 15, g 8, b 0
					// becomes 0xF08000.
					colors[i][j] = r << 4 << 16 | g << 4 << 8 | b << 4;
                }
            }
			System.gc();
			
            // Tile pixels follow the palettes, at 16 bytes per tile with 4-colour palettes (2 bits
            // per pixel) and 32 bytes otherwise (4 bits per pixel). One palette index byte per
            // tile comes after them.
            byte[] tiles8x8 = new byte[sheetTileCount * 32];
            if( colorsPerPalette == 4 )
                stream.read(tiles8x8, 0, sheetTileCount*16);
            else
                stream.read(tiles8x8, 0, sheetTileCount*32);
            
            byte[] palette_ids = new byte[sheetTileCount];
            stream.read(palette_ids, 0, sheetTileCount);
			
			stream.close();
            stream = null;
			System.gc();

            
            totalTiles = tileWidth * tileCount;
				// 4-colour palettes use 2 bits per pixel, otherwise 4 bits
				int rowBytes = 4;
				if(colorsPerPalette ==  4)
					rowBytes = 2;
            int[][] c = new int[tileHeight][tileWidth];
            int[] inputb = new int[rowBytes];
            
            int alltiles_index = 0;
            int c_index = 0;
            
            tileSheet = null;
            System.gc();
            try {
				// The sheet is a single row of 8x8 tiles, with tile i at x = i * 8.
				tileSheet = Image.createImage(sheetTileCount * 8, 8);

				Graphics g = tileSheet.getGraphics();
				
				for (int i = 0; i < sheetTileCount; i++) {
					int x0 = i * 8;
					int palette_id = palette_ids[i];
					
					// Start of tile i's pixel bytes, found from the per-tile size rather than from
					// a running position.
					alltiles_index = i * (colorsPerPalette==4? 16 : 32);
					for (int k2 = 0; k2 < tileHeight; k2++) {
						if (rowBytes == 2) {
							inputb[0] = tiles8x8[alltiles_index] & 0xff;
							inputb[1] = tiles8x8[alltiles_index + 1] & 0xff;
							alltiles_index += 2;
							// 2-bit pixels, highest bits first: the first byte gives pixels 0 to 3
							// and the second gives pixels 4 to 7. A byte 0xE4 (binary 11100100)
							// gives 3, 2, 1, 0.
							for (int r_shift = 0; r_shift < 4; r_shift++) {
								c_index = (inputb[0] >> (6 - (r_shift * 2))) & 3;
								c[k2][r_shift] = c_index;
								c_index = (inputb[1] >> (6 - (r_shift * 2))) & 3;
								c[k2][4 + r_shift] = c_index;
							}
						} else {
							for (int k = 0; k < rowBytes; k++)
								inputb[k] = tiles8x8[alltiles_index + k] & 0xff;
								// This line runs once per pixel row, after the loop above; it is
								// not inside that loop.
								alltiles_index += rowBytes;
							// 4-bit pixels, high nibble first: byte 0 gives pixels 0 and 1, and
							// byte 3 gives pixels 6 and 7.
							for (int b = 0; b < 2; b++) {
								c[k2][b] = (inputb[0] >> 4 - b * 4) & 0xf;
								c[k2][2 + b] = (inputb[1] >> 4 - b * 4) & 0xf;
								c[k2][4 + b] = (inputb[2] >> 4 - b * 4) & 0xf;
								c[k2][6 + b] = (inputb[3] >> 4 - b * 4) & 0xf;
							}
						}
					}
					// Each pixel is painted as a 1x1 rectangle in the colour its index selects
					// from this tile's palette.
					for (int j2 = 0; j2 < 8; j2++) {
					for (int k2 = 0; k2 < 8; k2++) {
						g.setColor(colors[palette_id][c[j2][k2]]);
						g.fillRect(k2 + i * 8, j2, 1, 1);
					}
					}
				}
			} catch (Exception tmpE) {
				System.out.println(tmpE);
			}
			tiles8x8 = null;
            palette_ids = null;
            inputb = null;
            colors = null;
			System.gc();
        } catch(Exception ee) {
            System.out.println("Failed to read file: " + ee);
        }
	}

    /**
     * Creates the 200x224 canvas (25 by 28 cells of 8 pixels), the map storage and the read
     * buffers, and loads /rooms.png. If the image fails to load, the error is printed and
     * roomsImage stays null.
     */
    public TileMapView() {
		reserved = 0;
        lineStep = 200;
        scale =1;
		tileFlag = 0;     
        canvasImage = Image.createImage(200, 224);
        canvasGraphics = canvasImage.getGraphics();
        
        // Room for 64 bytes ahead of the 2048-byte map plus spare bytes after it.
        mapData = new byte[2244];
        readBuffer = new byte[2];
        scratchBuffer = new byte[1];
        
        try {
            roomsImage = Image.createImage("/rooms.png");
        } catch (Exception e2) {
            System.out.println(e2);
        }
        return;
    }
	

    /**
     * Draws the map cell at (mapX + cellCol, mapY + cellRow) into canvas cell (drawX, drawY),
     * given in cells. It shifts drawX and drawY into pixels in place, so callers must set them
     * again before every call. The palette's tile from tileSheet is drawn first and the room tile
     * from rooms.png on top of it, both clipped to the 8x8 cell.
     */
    public void drawCell() {
        int i, j;
        i = ((cellRow + mapY) * 32 + (cellCol + mapX))*2;
        // 9-bit tile index made from the low byte plus bit 0 of the second byte. rooms.png holds
        // 32 tiles per row, so index 37 is at x 40, y 8.
        j = (mapData[i]&0xff) + ((mapData[i+1]&0xff & 1)<<8);
        tileOffsetX = (j & 31) << 3;
        tileOffsetY = (j >> 5) << 3;
        // upper nibble selects the palette row in the tile sheet
        j = ((byte) (mapData[i+1]& 0xf0 ))&255;
        j=(j>>4) << 3;
        
		drawX = drawX << 3;
		drawY = drawY << 3;
		
        canvasGraphics.setClip(drawX, drawY, 8, 8);
        // Shifting the sheet left by j puts the sheet tile at x = j, which is the palette nibble
        // times 8, inside the clip.
        canvasGraphics.drawImage(tileSheet, drawX - j, drawY, 0);
        canvasGraphics.drawImage(roomsImage, drawX - tileOffsetX, drawY - tileOffsetY, 0);
	}

    /**
     * Builds a 16-bit little-endian value from readBuffer, taking the low byte unsigned and
     * shifting the high byte by 8; bytes 0x80, 0x0F give 0x0F80.
     */
    private short readTileWord() {
        short tmpshort= 0;
		
		if( readBuffer[0]<0)
			tmpshort = (short) ((readBuffer[0] & 0x7f)+128);
        else
			tmpshort = readBuffer[0];
            
        tmpshort |= (readBuffer[1] << 8);
		
		return (short) (tmpshort & 0xffff);
	}

    /**
     * Same little-endian decode, but with both bytes unsigned, so the result is 0 to 65535; bytes
     * 0xFF, 0x01 give 511.
     */
    private int readLeUnsigned() {
        int a=0;

        if( readBuffer[0]<0)
			a = ((readBuffer[0] & 0x7f)+128);
        else
			a = (readBuffer[0]);

        if( readBuffer[1]<0)
			a |= (( readBuffer[1]&0xff) << 8);
        else
			a |= (readBuffer[1]<< 8);

        return a;
	}
 
    /**
     * Moves the view one pixel left. While a left column is pending, it draws up to four cells of
     * map column mapX - 1 per call into canvas column leftCol, so 28 rows take seven calls. After
     * eight pixels it decrements mapX and moves leftCol and colOffset back by one, wrapping from 0
     * to 24.
     */
    public void scrollLeft() {
        if (pixelX == -4) {
            return;
        }
        // fineX below 1 means the view is on a cell boundary or already moving left; a right
        // scroll in progress blocks this fill.
        if (mapX > 0 && fineX < 1 && tileRunY < cellRows) {
            cellCol = -1;
            // tileRunY above 3 means rows 0 to 3 are done; the else branch draws those four rows
            // without checking the map's last row.
            if (tileRunY > 3) {
                absRow = mapY + tileRunY - 1;
                if (absRow < gridHeight) {
                    // Canvas row of view row tileRunY, wrapped past 27: tileRunY 5 with rowOffset
                    // 25 gives 30, stored as 2.
                    columnIndex = tileRunY + rowOffset;
                    if (columnIndex > spanRows) {
                        columnIndex -= cellRows;
                    }
                    drawX = leftCol;
                    drawY = columnIndex;
                    cellRow = (byte) tileRunY;
                    drawCell();
                    tileRunY++;
                    absRow++;
                    if (tileRunY < cellRows && absRow < gridHeight) {
                        columnIndex++;
                        if (columnIndex > spanRows) {
                            columnIndex -= cellRows;
                        }
                        drawX = leftCol;
                        drawY = columnIndex;
                        cellRow++;
                        drawCell();
                        tileRunY++;
                        absRow++;
                    }
                    if (tileRunY < cellRows && absRow < gridHeight) {
                        columnIndex++;
                        if (columnIndex > spanRows) {
                            columnIndex -= cellRows;
                        }
                        drawX = leftCol;
                        drawY = columnIndex;
                        cellRow++;
                        drawCell();
                        tileRunY++;
                    }
                    if (tileRunY < cellRows && absRow < gridHeight) {
                        columnIndex++;
                        if (columnIndex > spanRows) {
                            columnIndex -= cellRows;
                        }
                        drawX = leftCol;
                        drawY = columnIndex;
                        cellRow++;
                        drawCell();
                        tileRunY++;
                    }
                }
            } else {
                cellRow = 0;
                columnIndex = rowOffset;
                if (columnIndex > spanRows) {
                    columnIndex -= cellRows;
                }
                drawX = leftCol;
                drawY = columnIndex;
                drawCell();
                tileRunY++;
                columnIndex++;
                if (columnIndex > spanRows) {
                    columnIndex -= cellRows;
                }
                drawX = leftCol;
                drawY = columnIndex;
                cellRow++;
                drawCell();
                tileRunY++;
                columnIndex++;
                if (columnIndex > spanRows) {
                    columnIndex -= cellRows;
                }
                drawX = leftCol;
                drawY = columnIndex;
                cellRow++;
                drawCell();
                tileRunY++;
                columnIndex++;
                if (columnIndex > spanRows) {
                    columnIndex -= cellRows;
                }
                drawX = leftCol;
                drawY = columnIndex;
                cellRow++;
                drawCell();
                tileRunY++;
            }
        }
        pixelX--;
        fineX--;
        // Passing back through zero drops any half-finished fill.
        if (fineX == 0) {
            tileRunY = 0;
            tileRunX = 0;
        }
        // Eight pixels moved: the new column is fully visible and its fill counters restart.
        if (fineX < -7) {
            mapX--;
            tileRunY = 0;
            tileRunX = 0;
            fineX = 0;
            leftCol--;
            if (leftCol < 0) {
                leftCol = tileHalf;
            }
            colOffset--;
            if (colOffset < 0) {
                colOffset = tileHalf;
            }
            // If a vertical scroll is half done, the pending row above or below gets the cell of
            // the new first column, so that row is complete when it comes into view; the matching
            // step count is bumped.
            if (fineY != 0) {
                if (fineY < 0) {
                    rowStepCount = 0;
                    if (mapY > 1) {
                        drawX = colOffset;
                        drawY = bottomRow;
                        cellCol = 0;
                        cellRow = -1;
                        colStepCount++;
                        drawCell();
                    }
                } else {
                    colStepCount = 0;
                    if (mapY + 27 < 33) {
                        drawX = colOffset;
                        drawY = bottomRow;
                        cellCol = 0;
                        cellRow = (byte) 27;
                        rowStepCount++;
                        drawCell();
                    }
                }
            }
        } 
            // Runs on every call that passes the bound check: the left piece shifts right and
            // narrows by one pixel while the right piece widens. When rightBandOffset reaches 0,
            // the pieces reset to a single left piece 200 wide at x -8.
            bandX++;
            leftBandWidth--;
            rightBandWidth++;
            rightBandOffset--;
            if (rightBandOffset <= 0) {
                bandX = -8;
                leftBandWidth = 200;
                rightBandWidth = 0;
                rightBandOffset = tileHeight * rowCount;
            }
        return;
    }

    /**
     * Mirror of scrollLeft. It fills the right column (map column mapX + 24) into leftCol while
     * fineX is 0 or positive and mapX is below 9, and after eight pixels it increments mapX and
     * moves leftCol and colOffset forward, wrapping from 24 to 0.
     */
    public void scrollRight() {
        if (pixelX == 72) {            
            return;
        }
        if (mapX < 9 && fineX > -1 && tileRunX < cellRows) {
            cellCol = (byte) tileHalf;
            if (tileRunX > 3) {
                absRow = mapY + tileRunX - 1;
                if (absRow < gridHeight) {
                    columnIndex = tileRunX + rowOffset;
                    if (columnIndex > spanRows) {
                        columnIndex -= cellRows;
                    }
                    drawX = leftCol;
                    drawY = columnIndex;
                    cellRow = (byte) tileRunX;
                    drawCell();
                    tileRunX++;
                    absRow++;
                    if (tileRunX < cellRows && absRow < gridHeight) {
                        cellRow++;
                        columnIndex++;
                        if (columnIndex > spanRows) {
                            columnIndex -= cellRows;
                        }
                        drawX = leftCol;
                        drawY = columnIndex;
                        drawCell();
                        tileRunX++;
                        absRow++;
                    }
                if (tileRunX < cellRows && absRow < gridHeight) {
                    cellRow++;
                    columnIndex++;
                    if (columnIndex > spanRows) {
                        columnIndex -= cellRows;
                    }
                    drawX = leftCol;
                    drawY = columnIndex;
                    drawCell();
                    tileRunX++;
                }
                if (tileRunX < cellRows && absRow < gridHeight) {
                    cellRow++;
                    columnIndex++;
                    if (columnIndex > spanRows) {
                        columnIndex -= cellRows;
                    }
                    drawX = leftCol;
                    drawY = columnIndex;
                    drawCell();
                    tileRunX++;
                }
                }
            } else {
                cellRow = 0;
                columnIndex = rowOffset;
                if (columnIndex > spanRows) {
                    columnIndex -= cellRows;
                }
                drawX = leftCol;
                drawY = columnIndex;
                drawCell();
                tileRunX++;
                cellRow++;
                columnIndex++;
                if (columnIndex > spanRows) {
                    columnIndex -= cellRows;
                }
                drawX = leftCol;
                drawY = columnIndex;
                drawCell();
                tileRunX++;
                columnIndex++;
                if (columnIndex > spanRows) {
                    columnIndex -= cellRows;
                }
                drawX = leftCol;
                drawY = columnIndex;
                cellRow++;
                drawCell();
                tileRunX++;
                columnIndex++;
                if (columnIndex > spanRows) {
                    columnIndex -= cellRows;
                }
                drawX = leftCol;
                drawY = columnIndex;
                cellRow++;
                drawCell();
                tileRunX++;
            }
        }
        pixelX++;
        fineX++;
        if (fineX == 0) {
            tileRunY = 0;
            tileRunX = 0;
        }
        if (fineX > 7) {
            // Before mapX changes, a half-done vertical fill gets its next cell (at index
            // colStepCount or rowStepCount, capped at 24), so the pending row has no gap at the
            // new edge.
            if (fineY != 0) {
                if (fineY < 0) {
                    rowStepCount = 0;
                    if (mapY > 1) {
                        if (colStepCount < tileHalf) {
                            columnIndex = colStepCount + colOffset;
                            cellCol = (byte) colStepCount;
                        } else {
                            columnIndex = tileHalf + colOffset;
                            cellCol = (byte) tileHalf;
                        }
                        // Canvas columns wrap past 24 by subtracting 25.
                        if (columnIndex > tileHalf) {
                            columnIndex -= brickRows;
                        }
                        drawY = bottomRow;
                        drawX = columnIndex;
                        cellRow = -1;
                        drawCell();
                    }
                } else {
                    colStepCount = 0;
                    if (mapY + 27 < gridHeight+1) {
                        if (rowStepCount < tileHalf) {
                            columnIndex = rowStepCount + colOffset;
                            cellCol = (byte) rowStepCount;
                        } else {
                            columnIndex = tileHalf + colOffset;
                            cellCol = (byte) tileHalf;
                        }
                        if (columnIndex > tileHalf) {
                            columnIndex -= brickRows;
                        }
                        drawY = bottomRow;
                        drawX = columnIndex;
                        cellRow = (byte) 27;
                        drawCell();
                    }
                }
            }
            mapX++;
            tileRunY = 0;
            tileRunX = 0;
            fineX = 0;
            leftCol++;
            if (leftCol > tileHalf) {
                leftCol = 0;
            }
            colOffset++;
            if (colOffset > 24) {
                colOffset = 0;
            }
        }
            // Opposite of scrollLeft's update. At tileHeight * 25 the pieces reset to a zero-width
            // left piece with bandX 192 and a right piece 200 wide that starts at canvas column 0.
            bandX--;
            leftBandWidth++;
            rightBandWidth--;
            rightBandOffset++;
            if (rightBandOffset >= tileHeight * rowCount) {
                bandX = resetLimit;
                leftBandWidth = 0;
                rightBandWidth = 200;
                rightBandOffset = 0;
            }
        return;
    }

    /**
     * Moves the view one pixel up. While fineY is 0 or negative and mapY is above 1, it draws up
     * to four cells per call of the row above (cellRow -1) into canvas row bottomRow, starting at
     * column colOffset, so 24 cells take six calls. After eight pixels it decrements mapY and
     * moves bottomRow and rowOffset back, wrapping from 0 to 27.
     */
    public void scrollUp() {
        if (pixelY == 1) {
            return;
        }
        if (mapY > 1 && fineY < 1 && colStepCount < tileHalf) {
            cellRow = -1;
            if (colStepCount > 3) {
                // Canvas column for cell colStepCount: colStepCount 6 with colOffset 22 gives 28,
                // wrapped to 3.
                columnIndex = colOffset + colStepCount;
                if (columnIndex > tileHalf) {
                    columnIndex -= brickRows;
                }
                drawY = bottomRow;
                drawX = columnIndex;
                cellCol = (byte) colStepCount;
                drawCell();
                colStepCount++;
                if (colStepCount < tileHalf) {
                    columnIndex++;
                    if (columnIndex > tileHalf) {
                        columnIndex -= brickRows;
                    }
                    drawY = bottomRow;
                    drawX = columnIndex;
                    cellCol++;
                    drawCell();
                    colStepCount++;
                }
                if (colStepCount < tileHalf) {
                    columnIndex++;
                    if (columnIndex > tileHalf) {
                        columnIndex -= brickRows;
                    }
                    drawY = bottomRow;
                    drawX = columnIndex;
                    cellCol++;
                    drawCell();
                    colStepCount++;
                }
                if (colStepCount < tileHalf) {
                    columnIndex++;
                    if (columnIndex > tileHalf) {
                        columnIndex -= brickRows;
                    }
                    drawY = bottomRow;
                    drawX = columnIndex;
                    cellCol++;
                    drawCell();
                    colStepCount++;
                }
            } else {
                cellCol = 0;
                columnIndex = colOffset;
                if (columnIndex > tileHalf) {
                    columnIndex -= brickRows;
                }
                drawY = bottomRow;
                drawX = columnIndex;
                drawCell();
                colStepCount++;
                columnIndex++;
                if (columnIndex > tileHalf) {
                    columnIndex -= brickRows;
                }
                drawY = bottomRow;
                drawX = columnIndex;
                cellCol++;
                drawCell();
                colStepCount++;
                columnIndex++;
                if (columnIndex > tileHalf) {
                    columnIndex -= brickRows;
                }
                drawY = bottomRow;
                drawX = columnIndex;
                cellCol++;
                drawCell();
                colStepCount++;
                columnIndex++;
                if (columnIndex > tileHalf) {
                    columnIndex -= brickRows;
                }
                drawY = bottomRow;
                drawX = columnIndex;
                cellCol++;
                drawCell();
                colStepCount++;
            }
        }
        pixelY--;
        fineY--;
        if (fineY == 0) {
            colStepCount = 0;
            rowStepCount = 0;
        }
        if (fineY < -7) {
            mapY--;
            colStepCount = 0;
            rowStepCount = 0;
            fineY = 0;
            bottomRow--;
            if (bottomRow < 0) {
                bottomRow = spanRows;
            }
            rowOffset--;
            if (rowOffset < 0) {
                rowOffset = spanRows;
            }
            // If a horizontal scroll is half done, draws the new top cell of the pending left or
            // right column and counts it in tileRunY or tileRunX.
            if (fineX != 0) {
                if (fineX < 0) {
                    tileRunX = 0;
                    if (mapX > 0) {
                        drawY = rowOffset;
                        drawX = leftCol;
                        cellRow = 0;
                        cellCol = -1;
                        tileRunY++;
                        drawCell();
                    }
                } else {
                    tileRunY = 0;
                    if (mapX + tileHalf < gridWidth) {
                        drawY = rowOffset;
                        drawX = leftCol;
                        cellRow = 0;
                        cellCol = (byte) tileHalf;
                        tileRunX++;
                        drawCell();
                    }
                }
            }
        }
            // The top piece moves down one pixel and shrinks while the bottom piece grows and its
            // source row moves up one pixel (scaled by lineStep). At zero the pieces reset to one
            // top piece 224 high at y -8.
            bandY++;
            topBandHeight--;
            bottomBandHeight++;
            vertScroll -= lineStep;
            if (vertScroll <= 0) {
                bandY = -8;
                topBandHeight = scrollLimit;
                bottomBandHeight = 0;
                vertScroll = lineStep * tileHeight * cellRows;
            }
        return;
	}

    /**
     * Mirror of scrollUp. It uses the row below (cellRow 27) with rowStepCount as the count, and
     * fills only while mapY is below 12 and fineY is 0 or positive.
     */
    public void scrollDown() {
        if (pixelY == 56) {
            return;
        }
        if (mapY < 12 && fineY > -1 && rowStepCount < tileHalf) {
            cellRow = (byte) 27;
            if (rowStepCount > 3) {
                columnIndex = rowStepCount + colOffset;
                if (columnIndex > tileHalf) {
                    columnIndex -= brickRows;
                }
                drawX = columnIndex;
                drawY = bottomRow;
                cellCol = (byte) rowStepCount;
                drawCell();
                rowStepCount++;
                if (rowStepCount < tileHalf) {
                    cellCol++;
                    columnIndex++;
                    if (columnIndex > tileHalf) {
                        columnIndex -= brickRows;
                    }
                    drawX = columnIndex;
                    drawY = bottomRow;
                    drawCell();
                    rowStepCount++;
                }
                if (rowStepCount < tileHalf) {
                    cellCol++;
                    columnIndex++;
                    if (columnIndex > tileHalf) {
                        columnIndex -= brickRows;
                    }
                    drawX = columnIndex;
                    drawY = bottomRow;
                    drawCell();
                    rowStepCount++;
                }
                if (rowStepCount < tileHalf) {
                    cellCol++;
                    columnIndex++;
                    if (columnIndex > tileHalf) {
                        columnIndex -= brickRows;
                    }
                    drawX = columnIndex;
                    drawY = bottomRow;
                    drawCell();
                    rowStepCount++;
                }
            } else {
                // The first call of a row fill draws cells 0 to 3 and counts all four at once.
                columnIndex = colOffset;
                if (columnIndex > tileHalf) {
                    columnIndex -= brickRows;
                }
                cellCol = 0;
                drawX = columnIndex;
                drawY = bottomRow;
                drawCell();
                cellCol++;
                columnIndex++;
                if (columnIndex > tileHalf) {
                    columnIndex -= brickRows;
                }
                drawX = columnIndex;
                drawY = bottomRow;
                drawCell();
                columnIndex++;
                if (columnIndex > tileHalf) {
                    columnIndex -= brickRows;
                }
                drawX = columnIndex;
                drawY = bottomRow;
                cellCol++;
                drawCell();
                columnIndex++;
                if (columnIndex > tileHalf) {
                    columnIndex -= brickRows;
                }
                drawX = columnIndex;
                drawY = bottomRow;
                cellCol++;
                drawCell();
                rowStepCount += 4;
            }
        }
        pixelY++;
        fineY++;
        if (fineY == 0) {
            colStepCount = 0;
            rowStepCount = 0;
        }
        if (fineY > 7) {
            // Before mapY changes, a half-done column fill gets its cell at row tileRunY or
            // tileRunX, capped at 27, in the new position; the counters are not advanced here.
            if (fineX != 0) {
                if (fineX < 0) {
                    tileRunX = 0;
                    if (mapX > 0) {
                        if (tileRunY < spanRows) {
                            columnIndex = tileRunY + rowOffset;
                            cellRow = (byte) tileRunY;
                        } else {
                            columnIndex = 27 + rowOffset;
                            cellRow = (byte) 27;
                        }
                        if (columnIndex > spanRows) {
                            columnIndex -= cellRows;
                        }
                        drawX = leftCol;
                        drawY = columnIndex;
                        cellCol = -1;
                        drawCell();
                    }
                } else {
                    tileRunY = 0;
                    if (mapX + 24 < gridWidth) {
                        if (tileRunX < spanRows) {
                            columnIndex = tileRunX + rowOffset;
                            cellRow = (byte) tileRunX;
                        } else {
                            columnIndex = spanRows + rowOffset;
                            cellRow = 27;
                        }
                        if (columnIndex > spanRows) {
                            columnIndex -= cellRows;
                        }
                        drawX = leftCol;
                        drawY = columnIndex;
                        cellCol = 24;
                        drawCell();
                    }
                }
            }
            mapY++;
            colStepCount = 0;
            rowStepCount = 0;
            fineY = 0;
            bottomRow++;
            if (bottomRow > spanRows) {
                bottomRow = 0;
            }
            rowOffset++;
            if (rowOffset > spanRows) {
                rowOffset = 0;
            }
        }
            // At lineStep * tileHeight * 28 the pieces reset to one bottom piece 224 high, with
            // bandY 216 and vertScroll 0.
            bandY--;
            topBandHeight++;
            bottomBandHeight--;
            vertScroll += lineStep;
            if (vertScroll >= lineStep * tileHeight * cellRows) {
                bandY = 216;
                topBandHeight = 0;
                bottomBandHeight = scrollLimit;
                vertScroll = 0;
            }
        return;
    }

    /**
     * Copies the canvas to g in up to four clipped pieces (top-left, top-right, bottom-left,
     * bottom-right), which puts the wrap-around canvas back together on screen. Each piece places
     * canvas point (tileOffsetX, tileOffsetY) at screen point (drawX, drawY) and shows only the
     * piece's width and height. Pieces with zero or negative size are skipped, and g keeps the
     * clip of the last piece drawn.
     */
    public void paint(Graphics g) {
        if (topBandHeight > 0) {
            if (leftBandWidth > 0) {
                tileOffsetX = bandOffsetX;
                // lineOffset is kept scaled by lineStep like vertScroll, so dividing gives a pixel
                // row.
                tileOffsetY = lineOffset / lineStep;
                drawX = bandX;
                drawY = bandY;
                g.setClip(drawX, drawY, leftBandWidth, topBandHeight);
                g.drawImage(canvasImage, drawX - tileOffsetX, drawY - tileOffsetY, 0);
            }
            if (rightBandWidth > 0) {
                tileOffsetX = rightBandOffset;
                tileOffsetY = lineOffset / lineStep;
                drawX = bandX2;
                drawY = bandY;
                g.setClip(drawX, drawY, rightBandWidth, topBandHeight);
                g.drawImage(canvasImage, drawX - tileOffsetX, drawY - tileOffsetY, 0);
            }
        }
        if (bottomBandHeight > 0) {
            if (leftBandWidth > 0) {
                tileOffsetX = bandOffsetX;
                // Divides the scaled value back into pixels: vertScroll 600 gives canvas row 3.
                tileOffsetY = vertScroll / lineStep;
                drawX = bandX;
                drawY = bandY2;
                g.setClip(drawX, drawY, leftBandWidth, bottomBandHeight);
                g.drawImage(canvasImage, drawX - tileOffsetX, drawY - tileOffsetY, 0);
            }
            if (rightBandWidth > 0) {
                tileOffsetX = rightBandOffset;
                tileOffsetY = vertScroll / lineStep;
                drawX = bandX2;
                drawY = bandY2;
                g.setClip(drawX, drawY, rightBandWidth, bottomBandHeight);
                g.drawImage(canvasImage, drawX - tileOffsetX, drawY - tileOffsetY, 0);
            }
        }
        return;
    }
	
	
}
