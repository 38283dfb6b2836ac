import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Main screen. normalscreen, exitcalled, menucalled and deletecalled pick key handling and
 * overlay; currentitem is 1-based and -1 when empty.
 */
public class MyCanvas extends Canvas implements Runnable,CommandListener
{
	MIDlet midlet;
	Display dis;
	int w,h;
	DownloadItem[] ditem;
	int currentmenusel,currentitem,totalitems,itempaint,limititems;
	float speed,rest,perc;
	long[] lastsize;
	long currsize,totsize;
	Alert alert;
	Image commandme,commandmse,commandmpe,commandyn,commandsb,exit,delete;
	Graphics g;
	TextBox tb;
	boolean menucalled,exitcalled,normalscreen,deletecalled;
	public MyCanvas(MIDlet m,Display d)
	{
		midlet=m;
		dis=d;
		setFullScreenMode(true);
		w=getWidth();
		h=getHeight();
		// ditem and lastsize are sized from this, and createNewItem refuses items past it.
		limititems=5;//Only 5 max
		rest=1.0f;
		currentmenusel=1;
		totalitems=0;
		lastsize=new long[limititems];
		ditem=new DownloadItem[limititems];
		menucalled=false;
		exitcalled=false;
		deletecalled=false;
		normalscreen=true;
		alert=new Alert("Error","Введите правильный URL",null,AlertType.ERROR);
		commandme=createCommandImage("Меню","","Выход");
		commandmse=createCommandImage("Меню","Старт","Выход");
		commandmpe=createCommandImage("Меню"," Пауза","Выход");
		commandyn=createCommandImage("Да","","Нет");
		commandsb=createCommandImage("Выбор",""," Назад");
		exit=createWarningImage("Выйти? Вы уверены?");
		delete=createWarningImage("Удалить? Вы уверены?");
		populate();
		if(totalitems==0)currentitem=-1;
	}
	public void populate()//works only at first
	{
		try
		{
			// Creates the store if absent, since DownloadItem opens it without create.
			RecordStore rs=RecordStore.openRecordStore("downloads",true);
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			if(re.hasNextElement())currentitem=1;
			while(re.hasNextElement())
			{
				int i=re.nextRecordId();
				ditem[totalitems]=new DownloadItem(i);
				totalitems++;
			}
			re.destroy();
		}catch(Exception e)
		{
		}
	}
	public void createNewItem(String s)
	{
		if(totalitems<limititems)
		{
			ditem[totalitems]=new DownloadItem(s);
			totalitems++;
			// New item becomes selected; being 1-based, its index equals the new count.
			currentitem=totalitems;
			dis.setCurrent(this);
		}
		else
		{
			Alert al=new Alert("Limit Reached","Already having "+limititems+" downloads!",null,AlertType.ERROR);
			dis.setCurrent(al,tb);
		}		
	}
	public Image createCommandImage(String first,String second,String third)
	{
		// Bar is h/20 high, shaded one line at a time from the bottom, k rising by 10 per line up
		// to 255; h ends at 0 so labels sit on top.
		Image im=Image.createImage(w,h/20);
		Graphics g=im.getGraphics();
		int k=0,w=im.getWidth(),h=im.getHeight();
		while(h!=0)
		{
			g.setColor(k,k,k);
			g.drawLine(0,h,w,h);
			h--;
			k=Math.min(k+10,255);
		}
		g.setColor(255,255,255);
		g.drawString(first,0,h,Graphics.LEFT|Graphics.TOP);
		g.drawString(second,w/2,h,Graphics.HCENTER|Graphics.TOP);
		g.drawString(third,w,h,Graphics.RIGHT|Graphics.TOP);
		return im;
	}
	public Image createWarningImage(String warning)
	{
		// Same shading as command images, with k rising by 1 per line up to 255.
		Image im=Image.createImage(w,h/5);
		Graphics g=im.getGraphics();
		int k=0,w=im.getWidth(),h=im.getHeight();
		while(h!=0)
		{
			g.setColor(k,k,k);
			g.drawLine(0,h,w,h);
			h--;
			k=Math.min(k+1,255);
		}
		g.setColor(255,255,255);
		g.drawString(warning,0,h,Graphics.LEFT|Graphics.TOP);
		return im;
	}
	/**
	 * 1 opens the URL box; any other value arms the delete confirmation.
	 */
	public void doMenuAction(int i)
	{
		if(i==1)
		{
			normalscreen=true;
			tb=new TextBox("Введите URL","",200,TextField.ANY);
			tb.addCommand(new Command("OK", Command.OK,0));
			tb.addCommand(new Command("Отмена", Command.BACK,0));
			tb.setCommandListener(this);
			dis.setCurrent(tb);
		}
		else
		{
			deletecalled=true;
			normalscreen=false;
		}
	}
	/**
	 * -6 accepts or opens the menu, -7 exits or cancels, -5 starts or pauses, -1 and -2 move with
	 * wrap-around, -3 and -4 open the console.
	 */
	public void keyPressed(int keycode)
	{
		if(normalscreen)
		{
			if(keycode==-7)
			{
				exitcalled=true;
				normalscreen=false;
			}
			else if(keycode==-6)
			{
				menucalled=true;
				normalscreen=false;
			}
			else if(keycode==-4 || keycode==-3)
			{
				if(totalitems!=0)
				{
					Console c=ditem[currentitem-1].con;
					c.settingListener(this);
					dis.setCurrent(c);
				}
			}
			else if(keycode==-5)
			{
				if(totalitems!=0) 
				{
					if(!ditem[currentitem-1].running)ditem[currentitem-1].startdownload();
					else ditem[currentitem-1].pausedownload();
				}
			}
			else if(keycode==-1)
			{
				if(totalitems!=0)
				{
					currentitem--;
					// Moving up from item 1 wraps to the last item.
					if(currentitem==0)currentitem=totalitems;
				}
			}
			else if(keycode==-2)
			{
				if(totalitems!=0)
				{
					currentitem++;
					if(currentitem>totalitems)currentitem=1;
				}
			}
		}
		else if(exitcalled)
		{
			if(keycode==-7)
			{
				exitcalled=false;
				normalscreen=true;
			}
			else if(keycode==-6)
			{
				doExit();
			}			
		}
		else if(menucalled)
		{
			if(keycode==-6)
			{
				doMenuAction(currentmenusel);
				currentmenusel=1;
				menucalled=false;
			}
			else if(keycode==-7)
			{
				currentmenusel=1;
				menucalled=false;
				normalscreen=true;
			}
			else if(keycode==-1)
			{
				currentmenusel--;
				if(currentmenusel==0)currentmenusel=2;
			}
			else if(keycode==-2)
			{
				currentmenusel++;
				if(currentmenusel==3)currentmenusel=1;
			}
		}
		else if(deletecalled)
		{
			// Any key closes the confirmation; only -6 deletes.
			deletecalled=false;
			normalscreen=true;
			if(keycode==-6)
			{
				if(totalitems!=0)
				{
					deleteItem(currentitem-1);
					totalitems--;
					if(totalitems==0)currentitem=-1;
					else currentitem=1;
				}
			}
		}
	}
	public void drawCurrentDownloadItem(int pos_x,int pos_y)
	{
		// Selected item takes 35% of height; paint advances 37%, leaving a 2% gap. Others take
		// 12%.
		int ww=w,hh=35*h/100;
		g.setColor(150,150,255);
		g.fillRect(pos_x,pos_y,ww,hh);
		g.setColor(0,0,0);
		g.drawRect(pos_x,pos_y,ww,hh);
		int margin=hh/15,mul=2;
		g.setColor(255,255,255);//Canvas Color
		g.fillRoundRect(pos_x+margin,pos_y+margin,ww-mul*margin,hh-mul*margin,mul*margin,hh-mul*margin);
		g.setColor(0,0,0);
		g.drawRoundRect(pos_x+margin,pos_y+margin,ww-mul*margin,hh-mul*margin,mul*margin,hh-mul*margin);
		g.translate(pos_x+mul*margin,pos_y+margin);
		int ccw=ww-2*mul*margin,chh=hh-mul*margin;
		///BEGIN Content Block
		currsize=ditem[itempaint].filesized;
		totsize=ditem[itempaint].filesize;
		if(totsize==0)
		{
			perc=0;
			speed=0;
		}
		else
		{
			// Division is in long before becoming float, e.g. 1 of 3 bytes gives 33.0.
			perc=currsize*100/totsize;
			// Bytes since the last paint over rest seconds, in KB/s; the lastsize array holds the
			// last painted count per slot.
			speed=(currsize-lastsize[itempaint])/rest;
			speed=speed/1024;
		}
		lastsize[itempaint]=currsize;
		g.setColor(0,0,0);
		String s=ditem[itempaint].filename;
		// Names over 16 characters become 15 plus "...".
		if(s.length()>16)s=s.substring(0,15)+"...";
		g.drawString(s,0,0,Graphics.LEFT|Graphics.TOP);
		g.drawString(perc+" %",0,chh,Graphics.LEFT|Graphics.BOTTOM);
		g.drawString(speed+" KBps",ccw,chh,Graphics.BOTTOM|Graphics.RIGHT);
		g.translate(0,chh/3);
		drawProgressBar(ccw,chh/3);// This have 1/3 portion of height
		g.translate(0,-chh/3);
		//END
		g.translate(-pos_x-mul*margin,-pos_y-margin);
	}
	public void doExit()
	{
		saveAll();
		midlet.notifyDestroyed();
	}
	/**
	 * Shifts later items down one slot; the caller decrements totalitems.
	 */
	public void deleteItem(int pos)
	{
		// Pausing saves progress before the record is removed.
		if(ditem[pos].running) ditem[pos].pausedownload();
		ditem[pos].deletedownload();
		pos++;
		while(pos<ditem.length && ditem[pos]!=null)
		{
			ditem[pos-1]=ditem[pos];
			pos++;
		}
	}
	public void saveAll()
	{
		int c=0;
		while(c<totalitems)
		{
			ditem[c].pausedownload();
			c++;
		}
	}
	public void drawDownloadItem(int pos_x,int pos_y)
	{
		///BEGIN Content Block
		currsize=ditem[itempaint].filesized;
		totsize=ditem[itempaint].filesize;
		if(totsize==0)
		{
			perc=0;
			speed=0;
		}
		else
		{
			perc=currsize*100/totsize;
			speed=(currsize-lastsize[itempaint])/rest;
			speed=speed/1024;
		}
		lastsize[itempaint]=currsize;
		g.translate(pos_x,pos_y);
		drawProgressBar(w,h/10);
		g.translate(-pos_x,-pos_y);
		//END
	}
	public void drawProgressBar(int ww,int hh)
	{
		g.setColor(0,255,0);
		g.fillRect(0,0,(int)perc*ww/100,hh);
		g.setColor(0,0,0);
		g.drawRect(0,0,ww,hh);
		// Bytes become hundredths of a megabyte for two decimals, e.g. 1572864 gives 150, shown as
		// 1.5mb. Both fields are reloaded on the next paint.
		currsize=currsize*100/(1024*1024);
		totsize=totsize*100/(1024*1024);
		g.drawString(currsize/100f+"mb/"+totsize/100f+"mb ",ww/2,hh,Graphics.BOTTOM|Graphics.HCENTER);
	}
	public void drawMenu()
	{	
		g.setColor(0,0,0);
		g.fillRect(0,3*h/4,w/4,h/4);
		g.translate(0,3*h/4);
		if(currentmenusel==1)g.setColor(255,255,255);
		else g.setColor(200,200,200);
		g.drawString("Доб.",2,2,Graphics.LEFT|Graphics.TOP);
		if(currentmenusel==2)g.setColor(255,255,255);
		else g.setColor(200,200,200);
		g.drawString("Удал.",2,22,Graphics.LEFT|Graphics.TOP);
		g.translate(0,-3*h/4);
	}
	/**
	 * Items stack from the top; itempaint tells the draw methods which slot to read.
	 */
	public void paint(Graphics g)
	{
		this.g=g;
		g.setColor(0xffffff);//Canvas Color
		g.fillRect(0,0,w,h);
		int top=0,c=0;
		while(c<totalitems)
		{
			itempaint=c;
			if(c==currentitem-1)
			{
				drawCurrentDownloadItem(0,top);
				top=top+37*h/100;
			}
			else
			{
				drawDownloadItem(0,top);
				top=top+12*h/100;
			}
			c++;
		}
		if(normalscreen && totalitems!=0)
		{
			if(ditem[currentitem-1].running)g.drawImage(commandmpe,0,h,Graphics.BOTTOM|Graphics.LEFT);
			else g.drawImage(commandmse,0,h,Graphics.BOTTOM|Graphics.LEFT);
		}
		else if(normalscreen && totalitems==0)g.drawImage(commandme,0,h,Graphics.BOTTOM|Graphics.LEFT);
		else if(exitcalled)
		{
			g.drawImage(exit,0,h,Graphics.BOTTOM|Graphics.LEFT);
			// Warning first, then the yes/no bar drawn over its bottom edge.
			g.drawImage(commandyn,0,h,Graphics.BOTTOM|Graphics.LEFT);
		}
		else if(menucalled)
		{
			drawMenu();
			g.drawImage(commandsb,0,h,Graphics.BOTTOM|Graphics.LEFT);
		}
		else if(deletecalled)
		{
			g.drawImage(delete,0,h,Graphics.BOTTOM|Graphics.LEFT);
			g.drawImage(commandyn,0,h,Graphics.BOTTOM|Graphics.LEFT);
		}
	}
	public void commandAction(Command c,Displayable d)
	{
		if(c.getLabel()=="Отмена")dis.setCurrent(this);
		else if(c.getLabel()=="OK")
		{
			String s=tb.getString();
			if(s.indexOf("http://")==-1)dis.setCurrent(alert,tb);
			else createNewItem(s);
		}
		else if(c.getLabel()=="Clear")
		{
			((Form)d).deleteAll();
		}
		else if(c.getLabel()=="Выход" || c.getCommandType()==Command.EXIT)dis.setCurrent(this);
	}
	public void run()
	{
		while(true)
		{
			setFullScreenMode(true);
			repaint();
			try
			{
				// rest of 1.0 gives one second, matching the divisor used for speed.
				Thread.sleep((int)rest*1000);
			}catch(Exception e){}
		}
	}
}
