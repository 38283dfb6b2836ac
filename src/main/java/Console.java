import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Log form for one download. Each puts call appends one line, and Clear empties it through the
 * listener set by settingListener.
 */
public class Console extends Form
{
	DownloadItem item;
	MyCanvas mc;
	public Console(DownloadItem item)
	{
		super("ConSole for "+item.filename);
		this.item=item;
		Command c=new Command("Exit", Command.EXIT,0);
		addCommand(c);
		c=new Command("Clear", Command.SCREEN,0);
		addCommand(c);
		puts("Console Created");
	}
	public void settingListener(MyCanvas mc)
	{
		setCommandListener(mc);
	}
	public void puts(String s)
	{
		append(new StringItem("",s+"\n"));
	}
	public void puts(String s,boolean ui)
	{
		append(new StringItem("",s+"\n",StringItem.HYPERLINK));
	}
	/**
	 * Blocks the calling thread about i seconds, rewriting the same item once per second.
	 */
	public void putwait(int i)
	{
		StringItem si=new StringItem("","");
		append(si);
		try
		{
			while(i!=0)
			{
				si.setText("Wait "+i+" Seconds");
				if(size()==0)append(si);
				i--;
				Thread.sleep(1000);
			}
		}
		catch(Exception e){}
	}
}
