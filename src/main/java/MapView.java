/*
 * Keeps a 48 by 24 grid of 17-pixel tiles, scrolls a view window over it and draws terrain,
 * overlays, cities, ships and markers. Terrain and overlay grids are static byte arrays indexed
 * [column][row]. drawMap paints the tiles for one screen rectangle. paintBuffered keeps two
 * off-screen images, reusing the last frame shifted by the scroll change and repainting only the
 * exposed strips, unless the static dirty flag forces a full redraw. Overlay edits set dirty; save
 * and load must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {

		private int bgGreen = 0x90;
		private int bgBlue = 0xff;
		public int shakeTicks = 0;

		private static int mapWidth;
		private static int mapHeight;
		public static int viewWidth;
		public static int viewHeight;
		private static int idleTicks = 0;
		private static int frameCounter = 0;
		private static int scrollX = 0;
		private static int scrollY = 0;
		private static int lastScrollX;
		private static int lastScrollY;
		private static int bufferIndex = 0;
		private static Image[] buffers;
		private static Graphics[] bufferGraphics;
		private static boolean bufferEnabled = true;
		public static volatile boolean dirty = true;
		public int tileWidth;
		public int tileHeight;
		private static int centerTileX;
		private static int centerTileY;
		/**
		 * Ground values 1 to 13 count as walkable and are drawn as sheet frame value minus one.
		 */
		static byte[][] groundTiles = new byte[48][24];
		/**
		 * Overlay -1 is empty, 8 is a port, and any other value is drawn as sheet frame 14 plus
		 * the value.
		 */
		static byte[][] overlayTiles = new byte[48][24];
		public Ship2 cursor;
		public Vector sprites;
		public Vector ports;
		public int bootyX;
		public int bootyY;
		public int bootyTimer;
		public int bootyGood;
		public int bootyAmount = 0;
		public int treasureX;
		public int treasureY;
		public int treasureAmount;
		public int flagCounter;
		public static boolean hasTreasure = false;
		public static Image tileSheet;
		public static int tilesPerRow;
		private static Image markerImage;

		private static GameEngine game;

		public MapView(GameEngine engine) {
			game = engine;
			// 816 and 408 are 48 and 24 tiles of 17 pixels, the pixel size of the whole map.
			mapWidth = 816;
			mapHeight = 408;
			try {
				markerImage = Image.createImage("/floating.png");
				tileSheet = Image.createImage("/landsprites.png");
				// The sheet is treated as a horizontal strip of 17-pixel frames.
				tilesPerRow = tileSheet.getWidth() / 17;
			} catch (IOException ignored) {
			}
			tileWidth = 17;
			tileHeight = 17;
			// These hold the map pixel size until setViewSize replaces them with the view size in
			// tiles.
			centerTileX = mapWidth;
			centerTileY = mapHeight;
			for (int i = 0; i < 48; ++i) {
				for (int k = 0; k < 24; ++k) {
					overlayTiles[i][k] = -1;
				}
			}
		}

		public void setViewSize(int width, int height) {
			viewWidth = width;
			viewHeight = height;
			centerTileX = width / 17;
			centerTileY = height / 17;
		}

		public void dropBooty(Ship2 ship) {
			bootyX = ship.getPosX();
			bootyY = ship.getPosY();
			// The last cargo slot with a positive amount wins: cargo {5,0,3,0} gives bootyGood 2
			// and bootyAmount 3. With no cargo the position still moves but the timer and goods
			// keep their old values.
			for (int i = 0; i < 4; ++i) {
				if (ship.cargo[i] > 0) {
					bootyGood = i;
					bootyAmount = ship.cargo[i];
					bootyTimer = 42;
				}
			}
		}

		public void setTreasure(int amount, int x, int y) {
			treasureX = x;
			treasureY = y;
			treasureAmount = amount;
			hasTreasure = true;
		}

		public boolean isVisible(int x, int y) {
			// Tile x spans pixels x*17 to (x+1)*17, and touching edges count. With scrollX 34 and
			// viewWidth 170, columns 1 to 11 pass.
			return ((x + 1) * tileWidth >= scrollX
					&& (y + 1) * tileHeight >= scrollY
					&& x * tileWidth < scrollX + viewWidth
					&& y * tileHeight < scrollY + viewHeight);
		}

		public static boolean inBounds(int x, int y) {
			return x >= 0 && y >= 0 && x < 48 && y < 24;
		}

		public boolean isWalkable(int x, int y) {
			// Coordinates off the grid return true.
			if (x < 0 || y < 0 || x >= groundTiles.length || y >= groundTiles[0].length) {
				return true;
			}
			byte tile = groundTiles[x][y];
			return tile >= 1 && tile <= 13;
		}

		public boolean isSolidTile(int x, int y) {
			if (x < 0 || y < 0 || x >= overlayTiles.length || y >= overlayTiles[0].length) {
				return false;
			}
			return Building.isPositive(overlayTiles[x][y]);
		}

		public boolean isPortTile(int x, int y) {
			if (!inBounds(x, y)) {
				return false;
			}
			return 8 == overlayTiles[x][y];
		}

		public City findPortAt(int x, int y) {
			// Needs setPorts to have run first. Returns the first city at the tile, or null when
			// the overlay is not 8.
			if (!isPortTile(x, y)) {
				return null;
			}
			int size = ports.size();
			for (int i = 0; i < size; ++i) {
				City city = (City) ports.elementAt(i);
				if (city.getPosX() == x && city.getPosY() == y) {
					return city;
				}
			}
			return null;
		}

		public static int distanceTo(int x, int y, City city) {
			if (null == city) {
				return Integer.MAX_VALUE;
			}
			// Chebyshev distance: from (2,3) to a city at (5,4) gives max(3,1) = 3. A null city
			// returns MAX_VALUE so it never wins a nearest search.
			return Math.max(Math.abs(city.getPosX() - x),
					Math.abs(city.getPosY() - y));
		}

		public synchronized void scrollBy(int dx, int dy) {
			// Moves 1.5 tiles per step with integer truncation: dx 1 gives 51/2 = 25 pixels and dx
			// -1 gives -25. paintBuffered clamps the result later.
			scrollX += (tileWidth * dx) * 3 / 2;
			scrollY += (tileHeight * dy) * 3 / 2;
		}

		public int getScrollX() {
			return scrollX;
		}

		public int getScrollY() {
			return scrollY;
		}

		public synchronized void removeDeadSprites() {
			for (int i = 0; i < sprites.size(); ++i) {
				Ship2 sprite = (Ship2) sprites.elementAt(i);
				if (sprite.isSunk()) {
					// A sunk ship is revived while its nation's rival count is within the fleet
					// size for the difficulty. Otherwise it is removed.
					if (game.countRivalShips(sprite.nation) <= GameEngine.fleetSizes[game.difficulty]) {
						sprite.revive();
					} else {
						// Decrementing i makes the loop revisit the slot that the next element
						// shifts into.
						sprites.removeElementAt(i--);
					}
				}
			}
		}

		public synchronized void drawMap(Graphics g, int x, int y, int width, int height) {
			try {
				g.setColor(0, bgGreen, bgBlue);
				g.setClip(x, y, width, height);
				g.fillRect(x, y, width, height);
				// Converts the screen rectangle to a tile range clamped to the grid, with +1 to
				// cover a partly shown tile. With x 0, width 176 and scrollX 30, this gives
				// columns 1 up to 13.
				int leftTile = Math.max((x + scrollX) / 17, 0);
				int rightTile = Math.min((x + width + scrollX) / 17 + 1, 48);
				int topTile = Math.max((y + scrollY) / 17, 0);
				int bottomTile = Math.min((y + height + scrollY) / 17 + 1, 24);				
				for (int col = leftTile; col < rightTile; ++col) {
					for (int row = topTile; row < bottomTile; ++row) {
						if (isWalkable(col, row) || isPortTile(col, row)) {
							// Clips to one tile cell, then shifts the sheet left by frame*17 so
							// only that frame shows. Port tiles also get ground drawn under them.
							g.setClip(-scrollX + col * tileWidth, -scrollY + row * tileHeight, 17, 17);							
							g.drawImage(tileSheet, -scrollX + col * tileWidth - (groundTiles[col][row] - 1) * 17, -scrollY + row * tileHeight, Graphics.TOP | Graphics.LEFT);
						}
						byte overlay = overlayTiles[col][row];
						int frIndex = 0;
						if (overlay != -1) {
							if (overlay == 8) {
								frIndex = 13;
							} else {
								frIndex = 14 + overlay;
							}
							g.setClip(-scrollX + col * tileWidth, -scrollY + row * tileHeight, 17, 17);
							g.drawImage(tileSheet, -scrollX + col * tileWidth - frIndex * 17, -scrollY + row * tileHeight, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			} catch (ArrayIndexOutOfBoundsException ignored) {
			}
		}

		public synchronized void centerOn(int px, int py, int minTop, int margin) {
			scrollX = px - (viewWidth >> 1);
			// The shift binds after the subtraction, so py lands mid-way between minTop and margin
			// from the bottom. With viewHeight 200, minTop 20 and margin 40, scrollY becomes py -
			// 90.
			scrollY = py - minTop - (viewHeight - minTop - margin >> 1);
		}

		public void plantTree() {
			// Makes up to 100 random picks and gives up silently if none is a walkable ground tile
			// that is neither solid nor a port.
			for (int i = 0; i < 100; ++i) {
				int x = Math.abs(GameEngine.random.nextInt()) % 48;
				int y = Math.abs(GameEngine.random.nextInt()) % 24;
				if (!isWalkable(x, y) || isSolidTile(x, y) || isPortTile(x, y)) {
					continue;
				}
				overlayTiles[x][y] = 0;
				dirty = true;
				break;
			}
		}

		public boolean isEmptyTile(int x, int y) {
			// True only for overlay value 0, the value plantTree writes. There is no bounds check.
			return 0 == overlayTiles[x][y];
		}

		public void tick() {
			// Turn 0 also triggers the update.
			if (0 == game.turn % 110) {
				game.monthlyUpdate();
			}
		}

		public boolean isBusy() {
			return false;
		}

		public synchronized void paintBuffered(Graphics g) {
			// While shakeTicks stays positive, the scroll swings 3 pixels one way or the other on
			// alternate calls. The counter keeps going down below zero afterwards.
			--shakeTicks;
			if (shakeTicks > 0) {
				if (0 == shakeTicks % 2) {
					scrollY += 3;
					scrollX += 3;
				} else {
					scrollY -= 3;
					scrollX -= 3;
				}
			}			
			// Clamps the scroll so the view stays inside the map. This needs setViewSize to have
			// run.
			if (scrollY > mapHeight - viewHeight) {
				scrollY = mapHeight - viewHeight;
			} else if (scrollY < 0) {
				scrollY = 0;
			}
			if (scrollX > mapWidth - viewWidth) {
				scrollX = mapWidth - viewWidth;
			} else if (scrollX < 0) {
				scrollX = 0;
			}
			if (!bufferEnabled) {
				drawMap(g, 0, 0, viewWidth, viewHeight);
				return;
			}
			// Nothing changed since the last frame, so the current buffer is shown again.
			if (null != buffers && !dirty && lastScrollX == scrollX && lastScrollY == scrollY) {				
				g.setClip(0, 0, viewWidth, viewHeight);				
				g.drawImage(buffers[bufferIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				// The next frame is built in the other buffer so the current one can serve as the
				// shift source.
				int index = (bufferIndex + 1) % 2;
				// Buffers are created on first use. A full map drawn into the current buffer, plus
				// the recorded scroll, makes the shift path below valid.
				if (null == buffers) {
					try {
						buffers = new Image[2];
						bufferGraphics = new Graphics[2];						
						buffers[bufferIndex] = Image.createImage(viewWidth, viewHeight);
						bufferGraphics[bufferIndex] = buffers[bufferIndex].getGraphics();						
						buffers[index] = Image.createImage(viewWidth, viewHeight);
						bufferGraphics[index] = buffers[index].getGraphics();						
						drawMap(bufferGraphics[bufferIndex], 0, 0, viewWidth, viewHeight);
						lastScrollX = scrollX;
						lastScrollY = scrollY;
					} catch (OutOfMemoryError e) {
						// After running out of memory, buffering stays off and every later call
						// draws straight to g.
						bufferEnabled = false;
						drawMap(g, 0, 0, viewWidth, viewHeight);
						return;
					}
				}
				Graphics off = bufferGraphics[index];
				// Translation is reset so drawMap and drawImage work in buffer pixels.
				off.translate(-off.getTranslateX(), -off.getTranslateY());
				off.setClip(0, 0, viewWidth, viewHeight);
				if (dirty) {
					drawMap(off, 0, 0, viewWidth, viewHeight);
					dirty = false;
				} else {
					// dx is positive when the view moved left: lastScrollX 100 and scrollX 90 copy
					// the old image 10 pixels right and redraw columns 0 to 9.
					int dx = lastScrollX - scrollX;
					int dy = lastScrollY - scrollY;					
					off.drawImage(buffers[bufferIndex], dx, dy, Graphics.TOP | Graphics.LEFT);					
					off.translate(-off.getTranslateX(), -off.getTranslateY());
					off.setClip(0, 0, viewWidth, viewHeight);
					int top = 0;
					int bottom = viewHeight;
					// The vertical strip is drawn first. The side strip then covers only rows top
					// to bottom, so the corner is drawn once. When dy is 0 the strip has zero
					// height.
					if (dy > 0) {
						drawMap(off, 0, 0, viewWidth, dy);													
						top = dy;
					} else {
						drawMap(off, 0, viewHeight + dy, viewWidth, -dy);						
						bottom = viewHeight + dy;
					}
					if (dx > 0) {
						drawMap(off, 0, top, dx, bottom - top);						
					} else {
						drawMap(off, viewWidth + dx, top, -dx, bottom - top);						
					}
				}				
				g.drawImage(buffers[index], 0, 0, Graphics.TOP | Graphics.LEFT);				
				// Swaps roles so the next frame shifts from this one.
				bufferIndex = index;
				lastScrollX = scrollX;
				lastScrollY = scrollY;
			}
		}
		/**
		 * Highlights the cursor tile and, while a popup is open, the units it involves.
		 * @param g
		 */
		public void drawSelection(Graphics g) {
			Ship2 cursor = game.cursor;
			cursor.drawMoveOptions(g, false);
			int tx = cursor.getPosX();
			int ty = cursor.getPosY();
			if (isVisible(tx, ty)) {
				// Uses game.cursor and game.playerShip, not the cursor field drawn in paintAll.
				drawCursor(g, tx, ty, game.playerShip.nation, game.playerShip.getSoldiers(), false);
				g.setColor(0xfffffff);
				g.drawRect(tx * tileWidth, ty * tileHeight, tileWidth, tileHeight);
				if (null != game.canvas.popup) {
					Ship attacker = game.canvas.popup.attacker;
					// While a popup is open, markers show its attacker at the popup position and
					// its market building, each with a soldier count.
					drawCursor(g, game.canvas.popup.getPosX(), game.canvas.popup.getPosY(), attacker.nation, attacker.getSoldiers(), true);
					Building building = game.canvas.popup.findMarket();
					drawCursor(g, building.getPosX(), building.getPosY(), game.canvas.popup.nation, game.canvas.popup.getSoldiers(), true);
				}
			}
		}

		public void drawCursor(Graphics g, int x, int y, int nation, int soldiers, boolean showValue) {
			// Saves the caller's clip and restores it at the end, since each part below narrows
			// it.
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			int drawX = x * 17;
			int drawY = y * 17;
			if (showValue) {
				g.setClip(drawX, drawY, 8, 6);
				// Flags are 8 by 6 pixels per nation, side by side in one strip.
				g.drawImage(City.flags, drawX - 8 * nation, drawY, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(drawX, drawY, 17, 17);
			// Each nation's cursor frame is sheet frame 22 plus the nation.
			g.drawImage(tileSheet, drawX - (22 + nation) * 17, drawY, Graphics.TOP | Graphics.LEFT);
			if (showValue) {				
				// The soldier count is right-aligned near the bottom-right corner of the tile.
				GameCanvas.drawText(g, Integer.toString(soldiers), drawX + 17, drawY + 17 - 7, Graphics.RIGHT, false);
			}			
			g.setClip(cx, cy, cw, ch);
		}

		public synchronized void paintAll(Graphics g) {
			// Drawing below uses map pixels. The translation is not undone, so g stays translated
			// after return.
			g.translate(-scrollX, -scrollY);
			g.clipRect(0, 0, mapWidth, mapHeight);			
			int unitCount = ports.size();
			for (int i = 0; i < unitCount; ++i) {
				City city = (City) ports.elementAt(i);
				if (null != city) {
					if (!city.isUndiscovered()) {
						if (isVisible(city.getPosX(), city.getPosY())) {
							city.drawFrame(g);
						}
					}
				}
			}
			g.setClip(0, 0, mapWidth, mapHeight);
			if (bootyTimer > 0 && isVisible(bootyX, bootyY)) {
				g.drawImage(markerImage, bootyX * tileWidth, bootyY * tileHeight, Graphics.TOP | Graphics.LEFT);
			}						
			int spriteCount = sprites.size();
			g.setClip(0, 0, mapWidth, mapHeight);
			cursor.drawShip(g, tileWidth, tileHeight, 24, 48);
			// The selection is drawn over the cursor ship and before the other ships.
			if (game.playerTurn || null != game.canvas.popup) {				
				drawSelection(g);
			}			
			Ship2 ship;
			Enumeration enm = sprites.elements();
			while (enm.hasMoreElements()) {
				ship = (Ship2) enm.nextElement();
				if (isVisible(ship.getPosX(), ship.getPosY())) {
					g.setClip(0, 0, mapWidth, mapHeight);
					ship.drawShip(g, tileWidth, tileHeight, 24, 48);
				}
			}
			g.setClip(0, 0, mapWidth, mapHeight);
			// Bombs go after all ships so they overlap them.
			if (isVisible(cursor.getPosX(), cursor.getPosY())) {				
				cursor.drawBombs(g, tileWidth, tileHeight, 24, 48);
			}
			for (int i = 0; i < spriteCount; ++i) {
				ship = (Ship2) sprites.elementAt(i);
				if (isVisible(ship.getPosX(), ship.getPosY())) {					
					ship.drawBombs(g, tileWidth, tileHeight, 24, 48);
				}
			}
		}

		public void markPortTiles(City city) {
			// Undiscovered cities leave the grid untouched. Otherwise the port gets 8 and each
			// building gets its kind.
			if (city.isUndiscovered()) {
				return;
			}
			overlayTiles[city.getPosX()][city.getPosY()] = 8;
			for (int i = 0; i < city.buildings.size(); ++i) {
				markBuilding((Building) city.buildings.elementAt(i));
			}
			dirty = true;
		}

		public void markBuilding(Building building) {
			if (building.owner.isUndiscovered()) {
				return;
			}
			// The kind is cast to byte, so it must fit a byte.
			overlayTiles[building.getPosX()][building.getPosY()] = (byte) building.getKind();
			dirty = true;
		}

		public void setPorts(Vector ports) {			
			this.ports = ports;
			int size = this.ports.size();
			City city;
			for (int i = 0; i < size; ++i) {
				city = (City) this.ports.elementAt(i);
				// Setting the current soldier count again lets setSoldiers apply its own handling.
				city.setSoldiers(city.getSoldiers());
				if (city.isHome()) {
					// Home cities build kinds 4 and 7. Every city builds kind 5.
					city.build(4);
					city.build(7);
				}
				city.build(5);
			}
		}

		public void save(DataOutputStream out) {
			try {
				// Writes the overlay by row and then by column, 1152 bytes, followed by nine ints
				// and a boolean. Ground tiles are not saved. An IOException stops the write
				// partway without notice.
				for (int i = 0; i < 24; ++i) {
					for (int k = 0; k < 48; ++k) {
						out.writeByte(overlayTiles[k][i]);
					}
				}
				out.writeInt(bootyX);
				out.writeInt(bootyY);
				out.writeInt(bootyTimer);
				out.writeInt(bootyGood);
				out.writeInt(bootyAmount);
				out.writeInt(treasureX);
				out.writeInt(treasureY);
				out.writeInt(treasureAmount);
				out.writeInt(flagCounter);
				out.writeBoolean(hasTreasure);
			} catch (IOException ignored) {
			}
		}

		public void load(DataInputStream in) {
			try {
				// Reads in the same order save writes. An IOException leaves the fields not yet
				// read with their old values.
				for (int i = 0; i < 24; ++i) {
					for (int k = 0; k < 48; ++k) {
						overlayTiles[k][i] = in.readByte();
					}
				}
				bootyX = in.readInt();
				bootyY = in.readInt();
				bootyTimer = in.readInt();
				bootyGood = in.readInt();
				bootyAmount = in.readInt();
				treasureX = in.readInt();
				treasureY = in.readInt();
				treasureAmount = in.readInt();
				flagCounter = in.readInt();
				hasTreasure = in.readBoolean();
			} catch (IOException ignored) {
			}
		}
	}
