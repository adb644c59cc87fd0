/*
 * Models one building in a port and the panel it shows: the kind value selects what paint draws,
 * which menu handleInput drives and what tick produces. Kind -1 is an empty lot offering a build
 * menu, 1 to 3 produce goods, 4 is an inn, 5 a market, 6 an armory holding soldiers and 7 a
 * shipyard. tick grows stock from a time count and sells surplus into the town, while handleInput
 * and buyRound spend or earn the nation funds read through GameEngine.getStock and changed by
 * addStock. The engine reference, selection, scroll, item count and the build menu's price and
 * icon tables are static, so every building shares them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Building
{
	private int posX,posY;
	public City owner;
	/**
	 * For producers the kind is also the good index into GameEngine.goodNames and the owner's
	 * price stats, and for icons it is an offset into the tile sheet (cell 14 + kind).
	 */
	private int kind; // inn,slave pen or timber point
	/**
	 * Units held: goods for producers, soldiers for the armory; setKind seeds it and collect
	 * removes one at a time.
	 */
	private int stock=0;

	/**
	 * Build menu costs, indexed like icons; slot 2 is rewritten with the owner's production price
	 * each time paintBuildMenu runs, so it holds 0 until the menu has been drawn once.
	 */
	public static final int[]
	prices = {1000,12000,0,21000};
	/**
	 * Kinds offered by the build menu, also used as tile offsets; slot 2 is replaced by
	 * owner.getProductionKind() on each paint, and a purchase turns the lot into the kind stored
	 * in the selected slot.
	 */
	private static final int[]
	icons = {4,6,0,7}; // for build menu
	/**
	 * Highlighted row shared by the build, market and shipyard menus; it carries over between
	 * buildings and is reset only after a ship upgrade.
	 */
	public static int selected;
	private static GameEngine game;
	/**
	 * scroll is the first visible build-menu row; itemCount is set by the last list panel painted
	 * and used by handleInput to clamp selected.
	 */
	private static int scroll,itemCount;
	/**
	 * Inn chatter: buyRound appends to or replaces it, the inn branch of tick clears it, and save
	 * does not store it.
	 */
	private String message="";
	/**
	 * Counts paid rounds since the last inn reset; after the rumour it is raised to 4, which ends
	 * both further rounds and further rumours.
	 */
	private int roundsBought=0;
	private static final String nationNames[] =
	{
		"SPANISH","ENGLISH","DUTCH","PIRATE"
	};
	/**
	 * The index chosen in buyRound also decides the effect: 0 spawns pirates, 1 places a 2000
	 * treasure, 2 places a 20000 treasure.
	 */
	private static final String routeNames[] =
	{
		"trader leaving port ",
		"trader sunk off the coast of ",
		"secret treasure near "
	};
	private static final String[]  tips =
	{
		"The English sell slaves cheap!",
		"The Spanish have lots of horses",
		"Rum is common in Dutch towns",
		"Only a brave man or a fool takes on a Galleon!",
		"Want some wood? Go chop down a tree!",
		"I had a caravelle once... very manouverable!",
		"Don't sail around with a load of cargo for too long!",
		"Build an armory and your port will be strong!",
		"Breeding horses made me RICH!",
		"Port-au-Prince has cheap slaves",
		"Taxes is the way to riches",
		"Remember, the defense is always stronger than the attack"
	};

	/**
	 * Each construction overwrites the shared static engine reference; setKind is used so new
	 * buildings get their starting stock.
	 */
	public Building(GameEngine game, City owner, int kind,int posX, int posY)
	{
		this.posX=posX;
		this.posY=posY;
		this.owner=owner;
		this.game=game;
		setKind(kind);
	}
	public int getPosX()
	{
		return posX;
	}
	public int getPosY()
	{
		return posY;
	}


	public static boolean isPositive(byte specialProduct)
	{
		return specialProduct >0;
	}

	/**
	 * Kind 0 and any value not listed draw nothing.
	 */
	public void paint( Graphics g)
	{
		switch( kind )
		{
			case -1 :
				paintBuildMenu(g); break;
			case 1:
			case 2:
			case 3 :
				paintProduction(g);break;
			case 4 :
				paintInn(g);break;
			case 5 :
				paintMarket(g);break;
			case 6 :
				paintArmory(g);break;
			case 7 :
				paintShipyard(g);break;
			default: break;
		}
	}

	private void paintBuildMenu(Graphics g)
	{
		final int DX = 100;
		final int DY = 86;

		// mark which buildables are available and selected
		game.canvas.drawPanel(g,DX,DY,true,null);
		GameCanvas.drawText(g,"6] Build",1,0,Graphics.LEFT,false);
		GameCanvas.drawText(g,"5] Exit",DX,0,Graphics.RIGHT,true);
		g.setStrokeStyle(Graphics.DOTTED);
		g.setColor(0xffa0a0a0); // grey
		g.drawLine(0,3,DX,3);
		icons[2] = owner.getProductionKind(); // replace generic 'wood' icon with actual good being produced here
		// Kept in step with icons[2] so that row shows and charges the price of the good this town
		// produces.
		prices[2] = owner.getProductionPrice();
		g.translate(0,6); // pad vertically
		itemCount = icons.length;
		// At most four rows from scroll are drawn; each one translates 18 pixels further, so row i
		// sits at y = 6 + 18 * (i - scroll).
		for(int i=0+scroll; i < Math.min(itemCount,scroll+4); i++)
		{
			GameCanvas.drawText(g,nameOf(icons[i])+" $"+prices[i]
					,18,0,Graphics.TOP|Graphics.LEFT,false);
			g.setClip(0,0,17,17);
			// The tile sheet is a strip of 17-pixel cells; shifting it left by 17 * (14 + icon)
			// under a 17x17 clip leaves only that cell visible, e.g. icon 4 shows cell 18.
			g.drawImage(MapView.tileSheet,-17*(14+icons[i]),0
				,Graphics.TOP|Graphics.LEFT);
			// Widens the clip back to the panel so the following text is not cut to the icon cell.
			g.setClip(0,0,DX,DY);
			if( selected == i )
				drawArrow(g,16,8, 5) ;
			g.translate(0,18);
		}
	}
	private void paintProduction(Graphics g)
	{
		game.canvas.drawPanel(g,120,49,true,null);
		// save clip so icon can be drawn starting at 0,0
		int xx=g.getClipX();
		int yy=g.getClipY();
		int dx=g.getClipWidth();
		int dy=g.getClipHeight();
		g.setClip(0,0,17,17); // for icon
		// Producer kinds 1 to 3 map to tile cells 15 to 17.
		g.drawImage(MapView.tileSheet,-17*(14+kind),0
			,Graphics.TOP|Graphics.LEFT);
		g.setClip(xx,yy,dx,dy);
		g.setColor(0x0fffffff);
		g.drawRect(0,0,17,17);
		final int x=19;
		GameCanvas.drawText(g,getName(),x,0,Graphics.LEFT,true);
		GameCanvas.drawText(g,GameEngine.goodNames[kind]+": "+stock,x,0
			,Graphics.LEFT,true);
		GameCanvas.drawText(g,"Currently Producing",0,2
			,Graphics.LEFT,true);
		GameCanvas.drawText(g,"5] Add to cargo",0,7
			,Graphics.LEFT,true);
		GameCanvas.drawText(g,"Move to Exit",0,2
			,Graphics.LEFT,true);
		return ;
	}

	private void paintArmory(Graphics g)
	{
		final int DX=120;
		game.canvas.drawPanel(g,DX,56,true,null);
		// save clip so icon can be drawn starting at 0,0
		int xx=g.getClipX();
		int yy=g.getClipY();
		int dx=g.getClipWidth();
		int dy=g.getClipHeight();
		g.setClip(0,0,17,17); // for icon
		g.drawImage(MapView.tileSheet,-17*20,0
			,Graphics.TOP|Graphics.LEFT);
		g.setColor(0x0fffffff);
		g.drawRect(0,0,17,17);
		g.setClip(xx,yy,dx,dy);
		final int x=19;
		GameCanvas.drawText(g,getName(),x,0,Graphics.LEFT,true);
		GameCanvas.drawText(g,"Soldiers: "+stock,x,0,Graphics.LEFT,true);
		if( 5 == kind )
		{
			Ship2.drawSymbol(g,DX,7,0 ) ;
		}
		GameCanvas.drawText(g,"Training 1 per day.",0,2,Graphics.LEFT,true);
		GameCanvas.drawText(g,"4] Deploy",0,7,Graphics.LEFT,true);
		GameCanvas.drawText(g,"6] Collect",0,0,Graphics.LEFT,true);
		GameCanvas.drawText(g,"5] Exit",0,0,Graphics.LEFT,true);
		return ;
	}

	private void paintShipyard(Graphics g)
	{
		final int DX = 100;
		final int DY = 95;
		// mark which buildables are available and selected
		game.canvas.drawPanel(g,DX,DY,true,null);
		// save clip so icon can be drawn starting at 0,0
		int xx=g.getClipX();
		int yy=g.getClipY();
		int dx=g.getClipWidth();
		int dy=g.getClipHeight();
		g.setClip(0,0,17,17); // for icon
		g.drawImage(MapView.tileSheet,-17*21,0
			,Graphics.TOP|Graphics.LEFT);
		g.setColor(0x0fffffff);
		g.drawRect(0,0,17,17);
		g.setClip(xx,yy,dx,dy);
		final int x=19;
		g.setColor(0xffffff96);
		GameCanvas.drawText(g,getName(),x,0,Graphics.LEFT,false);
		GameCanvas.drawText(g,"6] Upgrade 5] Exit",x,9,Graphics.LEFT,true);
		g.setStrokeStyle(Graphics.DOTTED);
		g.setColor(0xffa0a0a0); // grey
		g.drawLine(0,3,DX,3);
		// Row 0 is repair; rows 1 to 3 are the ship types Ship2.getShipType gives for the player's
		// nation.
		itemCount = 4;
		int upgrade=0;
		for(int j2=0; j2 < itemCount; j2++)
		{
			if( 0 == j2 )
			{
				g.drawImage(Ship2.goodsIcons[2],0,0
					,Graphics.TOP|Graphics.LEFT);
				g.setColor(0x0fffffff);
				g.drawRect(0,0,17,17);
				int cost = owner.getRepairCost(game.playerShip);
				GameCanvas.drawText(g,"Repair $"+GameEngine.formatAmount(cost)
					,18,0,Graphics.TOP|Graphics.LEFT,false);
			}
			else if( owner.nation == game.playerShip.nation )
			{
				// Upgrade rows are filled only in ports of the player's own nation; elsewhere they
				// stay blank, but the loop still moves down 18 pixels per row.
				upgrade = Ship2.getShipType(j2-1,game.playerShip.nation);
				// Ships the player cannot pay for are drawn grey.
				if( canAfford(upgrade,game.playerShip.nation) ) g.setColor(0xffffff96);
				else g.setColor(0xffa0a0a0);
				int gx = 17;
				GameCanvas.drawText(g,Ship2.shipNames[upgrade]
					,gx,0,Graphics.TOP|Graphics.LEFT,false);
				// 5 pixels per char, one extra char for the space, 2 pixel gap
				gx += 2 + ((Ship2.shipNames[upgrade].length()+1)*5);
				// Worked spacing: a 7-letter name puts the symbol at 17 + 2 + 8 * 5 = 59 and the
				// price at 70.
				Ship2.drawSymbol(g,gx,0,3);
				gx += 11;
				GameCanvas.drawText(g,GameEngine.formatAmount(Ship2.costs[upgrade])
					,gx,0,Graphics.TOP|Graphics.LEFT,false);
				// attributes underneath
				GameCanvas.drawText(g,"G"+Ship2.guns[upgrade]
					+"/A"+Ship2.armors[upgrade]+"/C"+Ship2.capacities[upgrade]
					,18,7,Graphics.TOP|Graphics.LEFT,false);
				g.setClip(0,0,17,17);
				// Ship sprites are stacked vertically in 17-pixel rows, so the type index picks
				// the row.
				g.drawImage(Ship2.shipImage,0,-17*upgrade
					,Graphics.TOP|Graphics.LEFT);
			}
			// reset clip as some tinkering done with this
			g.setClip(0,0,DX,DY);
			if( selected == j2 )
				drawArrow(g,16,8, 5) ;
			g.translate(0,18);
		}
	}
	public String getName()
	{
		return nameOf(kind);
	}
	/**
	 * Kind 0 is the build menu's generic wood slot; 7 and any unlisted value fall through to
	 * Shipyard.
	 */
	private static String nameOf(int kind)
	{
		switch( kind )
		{
			case -1: return "Build";
			case 0 : return "Wood";
			case 1: return "Distillery";
			case 2: return "Slave House";
			case 3: return "Ranch";
			case 4: return "Inn";
			case 5: return "Market";
			case 6: return "Armory";
			default: return "Shipyard";
		}
	}
	/**
	 * A producer gains a unit when timeNow's remainder equals the remainder of a random int;
	 * nextInt can be negative, so the random side ranges over negative values too, and only its
	 * matching non-negative values count.
	 */
	public void tick(int timeNow)
	{
		switch( kind )
		{
			case 1:
				if( 0 == (timeNow % 10)-(game.random.nextInt() % 10))
				{
					stock++;
					System.err.println("RUM HUT.tickProduction() ticks="+timeNow);
				}
				break;
			case 2:
				// For a non-negative timeNow, random remainders 55 to 99 and all negative ones can
				// never equal timeNow % 55, so slave houses gain more rarely than distilleries.
				if( 0 == (timeNow % 55)-(game.random.nextInt() % 100)) stock++;
				break;
			case 3:
				if( 0 == (timeNow % 25)-(game.random.nextInt() % 60)) stock++;
				break;
			case 4:
				// Whenever timeNow is a multiple of 120 the inn pays 500 to its town's nation and
				// reopens the bar for three more rounds.
				if( 0 == timeNow % 120 )
				{
					game.addStock(owner.nation,500);
					roundsBought = 0;
					message = "";
				}
				break;
			case 6:
				if( 0 == (timeNow%75)-(game.random.nextInt() % 100)) stock++;
				break;
			default: break;
		}
		// ship things for sale in town
		if( stock > 5 && kind != 4 && kind != 6 )
		{
			// Surplus over 5 is sold one unit per tick: the nation receives the town's reduced
			// price for that good before reduceStat is applied. Inns and armories are left out,
			// and armory stock counts soldiers.
			game.addStock(owner.nation,owner.getReducedStat(kind));
			owner.reduceStat(kind);
			stock--;
		}
	}
	/**
	 * Returns the units taken, 0 or 1, so callers can add the result directly.
	 */
	public int collect()
	{
		if( stock > 0 )
		{
			stock--;
			return 1;
		}
		return 0;
	}
	public int getStock(){return stock;}
	public void setStock(int s){stock=s;}
	private boolean canAfford(int ship, int nation)
	{
		// Indexes outside Ship2's tables are rejected before costs is read.
		if( ship < 0 || ship >= Ship2.shipNames.length ) return false;
		return GameEngine.getStock(nation) >= Ship2.costs[ship];

	}
	/**
	 * dir 2 draws a left arrow and any other value a right arrow; the text is placed 3 pixels
	 * above y.
	 */
	private void drawArrow(Graphics g,int x,int y, int dir)
	{
		String arrow=">";
		if( 2 == dir ) arrow="<";
		GameCanvas.drawText(g,arrow,x,y-3,Graphics.HCENTER,false);
	}
	private void paintMarket(Graphics g)
	{
		final int DX = 100;
		game.canvas.drawPanel(g,DX,95,true,"Press 5] to continue");
		// save clip so icon can be drawn starting at 0,0
		int xx=g.getClipX();
		int yy=g.getClipY();
		int dx=g.getClipWidth();
		int dy=g.getClipHeight();
		g.setClip(0,0,17,17); // for icon
		g.drawImage(MapView.tileSheet,-17*19,0
			,Graphics.TOP|Graphics.LEFT);
		g.setColor(0x0fffffff);
		g.drawRect(0,0,17,17);
		g.setClip(xx,yy,dx,dy);
		final int x=19;
		g.setColor(0xffffff96);
		GameCanvas.drawText(g,getName(),x,0,Graphics.LEFT,false);
		GameCanvas.drawText(g,"8] Down  2] Up",x,9,Graphics.LEFT,true);
		g.setColor(0xffa0a0a0); // grey
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(0,3,DX,3);
		g.setStrokeStyle(Graphics.SOLID);
		int gy = 6;
		// Worked layout for a 16-pixel icon: cx = 50, sell price right-aligned at 40, buy price
		// left-aligned at 60.
		for(int good=0; good < 4; good++)
		{
			// good icon centered, sell price on its left, buy price on its right
			int cx = DX/2;
			g.drawImage(Ship2.goodsIcons[good],cx,gy
				,Graphics.TOP|Graphics.HCENTER);
			int sellX = cx-(Ship2.goodsIcons[good].getWidth()/2+2);
			// The left figure is what the town pays (getReducedStat, the same amount a sale
			// credits); the right one is what the player pays (getStat).
			GameCanvas.drawText(g,"$"+Integer.toString(owner.getReducedStat(good))
				,sellX,gy,Graphics.RIGHT,false);
			if( selected == good )
				GameCanvas.drawText(g,"\n4] Sell",sellX,gy+7+1,Graphics.RIGHT,false);
			int buyX = (DX+Ship2.goodsIcons[good].getWidth())/2+2;
			GameCanvas.drawText(g,"$"+Integer.toString(owner.getStat(good))
				,buyX,gy,Graphics.LEFT,false);
			if( selected == good )
				GameCanvas.drawText(g,"\nBuy 6]",buyX,gy+7+1,Graphics.LEFT,false);
			// amount carried by the player
			Ship2.drawSymbol(g,DX,gy,0);
			GameCanvas.drawText(g,Integer.toString(game.playerShip.cargo[good])
				,DX,gy,Graphics.TOP|Graphics.RIGHT,false);
			// Rows advance by each icon's own height plus one, so row heights can differ.
			gy += Ship2.goodsIcons[good].getHeight()+1;
		}
	}
	private void paintInn(Graphics g)
	{
		final int DX = 100;
		final int DY = 49;
		game.canvas.drawPanel(g,DX,DY,true,null);
		// save clip so icon can be drawn starting at 0,0
		int xx=g.getClipX();
		int yy=g.getClipY();
		int dx=g.getClipWidth();
		int dy=g.getClipHeight();
		g.setClip(0,0,17,17); // for icon
		g.drawImage(MapView.tileSheet,-17*18,0
			,Graphics.TOP|Graphics.LEFT);
		g.setColor(0x0fffffff);
		g.drawRect(0,0,17,17);
		g.setClip(xx,yy,dx,dy);
		final int x=19;
		// buy a round!
		GameCanvas.drawText(g,"5] Exit",DX,0,Graphics.RIGHT,false);
		GameCanvas.drawText(g,getName(),x,0,Graphics.LEFT,true);
		GameCanvas.drawText(g,"Welcome!",x,0,Graphics.LEFT,true);
		if( null != message )
			GameCanvas.drawWrappedText(g,message,0,1,DX,20,false);
		// The offer vanishes once three rounds are bought and stays hidden while roundsBought is
		// 4.
		if( roundsBought < 3 )
			GameCanvas.drawText(g,"6] Buy a Round: $30",DX>>1,2,
				Graphics.HCENTER,false);
	}
	/**
	 * The rumour branch runs in the same call as the third paid round; refusals for lack of funds
	 * leave the count unchanged.
	 */
	public void buyRound()
	{
		if( GameEngine.getStock(game.playerShip.nation) < 30 ) // cant afford?
			message = "Bartender: and how you gonna pay?";
		else if( roundsBought < 3 ) // no more ?
		{
			game.addStock(game.playerShip.nation,-30);
			// happy noises etc...
			message += "Cheers! ";
			roundsBought++;
		}
		// roundsBought equals 3 only right after the third purchase, because this branch ends by
		// raising it to 4, so each inn reset gives a single rumour, tip or refusal.
		if( 3 == roundsBought )
		{
			// dreaded rumors
			int di=GameEngine.randomBelow(6);
			// Only when randomBelow(6) returns 0 does the rumour have an effect on the world.
			if( 0 == di ) // add pirate spawn
			{
				StringBuffer msg = new StringBuffer("Drunk Sailor: ");
				// random nation: dont use owner's
				int nation = owner.nation;
				// Starting from owner.nation forces at least one draw, repeated until a different
				// nation comes up.
				while( nation == owner.nation )
				nation = GameEngine.randomBelow(3);// spain,eng,dutch
				// random port
				int random = GameEngine.randomBelow(3);
				// One port index supplies both the name in the message and the city whose position
				// anchors the effect, so text and effect agree.
				int port = GameEngine.randomBelow(GameEngine.cityCount);
				msg.append("I hear of a ").append(nationNames[nation]);
				msg.append(" "+routeNames[random]).append(City.cityNames[port]);
				message = msg.toString();
				// create pirate raider
				City pt = (City)game.ports.elementAt(port);
				int x=pt.getPosX()+GameEngine.randomSigned(4);
				int y=pt.getPosY()+GameEngine.randomSigned(4);
				// try to spawn somewhere which is not land...
				while( game.world.isWalkable(x,y) )
				{
					// Positions are redrawn around the port until isWalkable returns false.
					x=pt.getPosX()+GameEngine.randomSigned(4);
					y=pt.getPosY()+GameEngine.randomSigned(4);
				}
				if( 0 == random ) // trader leaving port
				{
					// create a small patrol
					game.spawnPirates(nation, pt, null, 2,1);
				}
				else
				{
					if( 1 == random ) // sunken trader
					{
						game.world.setTreasure(2000,x,y);
					}
					else // treasure
					{
						game.world.setTreasure(20000,x,y);
					}
				}
			}
			// helpful hints
			else if( GameEngine.randomBelow(2) == 0 )
			{
				// add random hint
				message = "Dark Stranger: "+
				tips[GameEngine.randomBelow(tips.length)] ;
			}
			else message = "Bartender: You've had enough for today mate";
			roundsBought++;
		}
		// Repaints so the updated message shows at once.
		game.canvas.repaint();
	}
	/**
	 * action moves the selection (positive is down); key picks the command: positive for the 6]
	 * actions (buy, collect, upgrade), negative for the 4] actions (sell, deploy).
	 */
	public void handleInput( int key, int action, int game_action )
	{
		switch( kind )
		{
			case -1 :
				selected+=action;
				if( action > 0 )// down
				{
					if( selected >= itemCount ) selected = itemCount -1;
					// scroll = selected - 3 keeps the selection on the last of the four visible
					// rows; with the four build items scroll stays 0.
					if( selected < 4 ) scroll = 0;
					else scroll = selected - 4+1;
				}
				else // up
				{
					if( selected <= 0 ) selected = 0;
					if( selected < scroll ) --scroll;
				}
				// 6 to buy
				if( key > 0 )
					if( GameEngine.getStock(game.playerShip.nation) >= prices[selected] )
					{
						// The lot turns into the chosen building in place, and this same object is
						// registered with the owner. The price is taken after setKind, which
						// leaves selected unchanged; slot 2 uses whatever the last paintBuildMenu
						// stored, so the menu has to have been painted first.
						setKind(icons[selected]);
						owner.addBuilding(this);
						game.addStock(game.playerShip.nation,-prices[selected]);
						game.canvas.notice=null;
						game.canvas.showBuildInfo=true; // show building info
					}
				break;
			case 5 :
				// Clamps to the four goods rows, 0 to 3.
				selected+=action;
				if( selected < 0 ) selected = 0;
				else if( selected >= 4 ) selected = 4-1;
				if( key > 0 ) // buy into cargo
				{
					// Buying needs a free cargo slot and funds of at least the buy price; the
					// price is read before boostStat, so the player pays the amount shown.
					if( game.playerShip.getFreeCapacity() > 0 )
						if( GameEngine.getStock(game.playerShip.nation) >= owner.getStat(selected) )
						{
							game.playerShip.cargo[selected]++;
							game.addStock(game.playerShip.nation,-owner.getStat(selected));
							owner.boostStat(selected);
						}
				}
				else if( key < 0 ) // sell from cargo
				{
					// Selling credits getReducedStat before reduceStat, matching the left figure
					// in paintMarket.
					if( game.playerShip.cargo[selected] > 0 )
					{
						game.playerShip.cargo[selected]--;
						game.addStock(game.playerShip.nation,owner.getReducedStat(selected));
						owner.reduceStat(selected);
					}
				}
				break;
			case 6 : // armory
				// The armory acted on is game.canvas.notice, not necessarily this object, so
				// notice has to be non-null here; deploy moves one soldier from the ship into it.
				if( key < 0 ) // deploy from ship to armory
				{
					int soldiers=game.playerShip.getSoldiers();
					if( soldiers > 0 )
					{
						game.canvas.notice.stock++;
						game.playerShip.setSoldiers(soldiers-1);
					}
				}
				else
					if( key > 0 ) // collect
					{
						// Collect moves one soldier back; it needs soldiers in the armory and a
						// free cargo slot, and collect() supplies the 1 added.
						if( game.canvas.notice.getStock() > 0 && game.playerShip.getFreeCapacity() > 0 )
							game.playerShip.setSoldiers(game.playerShip.getSoldiers() + game.canvas.notice.collect());
					}
				break;
			case 7: // shipyard
				// Foreign yards ignore movement, so the cursor stays on its current row, and only
				// repair has a row drawn there.
				if( owner.nation == game.playerShip.nation )
					selected += action; // movement
				if( action > 0 )
				{
					if( selected >= itemCount ) selected = itemCount-1;
				}
				else if( selected <= 0 )
					selected = 0;
				if( key > 0 ) // upgrade to new ship
				{
					if ( 0 == selected )
					{
						// The repair cost comes from the port and is paid only when the nation can
						// cover all of it.
						int cost = owner.getRepairCost(game.playerShip);
						if( cost <= GameEngine.getStock(game.playerShip.nation) )
						{
							game.addStock(game.playerShip.nation,-cost);
							// dont create a new ship - mutate existing one
							game.playerShip.resetHealth();
						}
					}
					else
					{
						int type = Ship2.getShipType(selected-1,
							game.playerShip.nation);
						if( canAfford(type,game.playerShip.nation) )
						{
							game.playerShip.setType(type);
							game.addStock(game.playerShip.nation,-Ship2.costs[type]);
							// dont create a new ship - mutate existing one
							game.playerShip.resetHealth();
							// After an upgrade the menu is closed and the cursor goes back to the
							// repair row.
							game.canvas.showUpgrade = true;
							game.canvas.notice=null; //menu
							selected=0;
						}
					}
				}
				break;
		}
	}
	/**
	 * Only the constructor and build purchases call this; load assigns kind directly so a restored
	 * stock is not replaced by these starting amounts.
	 */
	private void setKind(int k)
	{
		kind=k;
		// give building some initial stock
		switch( kind )
		{
			case 3:
				stock=1; break;
			case 6:
				stock = 10; break;
			default:
				break;
		}
	}
	public int getKind()
	{
		return kind;
	}
	/**
	 * Writes five ints in a fixed order; owner, message and the static menu state are not stored,
	 * and an IOException is ignored.
	 */
	public void save(DataOutputStream out)
	{
		try
		{
			out.writeInt(posX);
			out.writeInt(posY);
			out.writeInt(kind);
			out.writeInt(stock);
			out.writeInt(roundsBought);
		}
		catch(IOException ex) {}
	}

	// resurrect a building from a record store
	public void load(DataInputStream in)
	{
		// Reads the ints in the order save wrote them; an IOException stops reading and leaves the
		// remaining fields as they were.
		try
		{
			posX = in.readInt();
			posY = in.readInt();
			kind = in.readInt();
			stock = in.readInt();
			roundsBought = in.readInt();
		}
		catch(IOException e){}
	}
}
