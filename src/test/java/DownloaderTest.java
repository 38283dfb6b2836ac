/*
 * Runs MainMidlet headless in MicroEmulator against a FileHost that serves seeded random files,
 * then drives it the way a phone user would. The class setup writes the files and starts the
 * server once. Before each test the card folder is emptied, a fresh MIDlet is launched and the
 * test waits for its canvas. Tests press keys and send commands straight to MyCanvas, then poll
 * the display, the item's fields or its console text, because downloads run on their own threads.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job of the downloader, run as the phone runs it: MainMidlet in MicroEmulator without a
 * window, files served by stubs/FileHost, keys and commands given to its screens.
 */
public class DownloaderTest
{
	static File served=new File("target/served");
	/**
	 * The emulated file system's E: root, where the MIDlet writes downloads; assertSameFile
	 * compares files here with those in served.
	 */
	static File card=new File(System.getProperty("user.home"),".microemulator/filesystem/E:");
	static String base;
	MainMidlet midlet;
	Display dis;
	MyCanvas mc;

	@BeforeClass
	public static void serve() throws Exception
	{
		served.mkdirs();
		// Seed 1 gives the same bytes on every run: a.bin is 300000 bytes, and each big file is
		// 16<<20 = 16777216 bytes, large enough for a pause to land partway.
		Random r=new Random(1);
		for(String name:new String[]{"a.bin","big.bin","big2.bin"})
		{
			byte[] b=new byte[name.equals("a.bin")?300000:16<<20];
			r.nextBytes(b);
			Files.write(new File(served,name).toPath(),b);
		}
		// Port 0 lets the server pick a free port, and a countdown of 0 goes into the second host
		// page.
		base="http://localhost:"+FileHost.start(served,0,0).getAddress().getPort()+"/";
	}

	@Before
	public void startMidlet() throws Exception
	{
		card.mkdirs();
		// Only files are deleted, so every test starts with nothing downloaded on the card.
		for(File f:card.listFiles())f.delete();
		Headless.main(new String[]{"--appclassloader","system","--impl","org.microemu.cldc.file.FileSystem","MainMidlet"});
		midlet=(MainMidlet)MIDletBridge.getCurrentMIDlet();
		dis=Display.getDisplay(midlet);
		mc=midlet.mc;
		shows(mc);
	}

	void shows(Displayable d) throws Exception
	{
		// Polls up to 500 times 10 ms, about 5 s, then fails if d is still not current.
		for(int i=0;i<500 && dis.getCurrent()!=d;i++)Thread.sleep(10);
		assertSame(d,dis.getCurrent());
	}

	void keys(int... codes)
	{
		for(int k:codes)mc.keyPressed(k);
	}

	void command(String label,int type,Displayable d)
	{
		mc.commandAction(new Command(label,type,0),d);
	}

	/** Menu, "Доб.", the URL typed, OK; returns what is shown at once (an Alert is). */
	Displayable add(String url) throws Exception
	{
		keys(-6,-6);
		shows(mc.tb);
		mc.tb.setString(url);
		command("OK",Command.OK,mc.tb);
		return dis.getCurrent();
	}

	DownloadItem item()
	{
		// currentitem is 1-based (it is 1 after the first add), so this is the selected item.
		return mc.ditem[mc.currentitem-1];
	}

	String log(DownloadItem d)
	{
		String s="";
		// The console is a list of StringItems; joining their text in order gives the whole log.
		for(int i=0;i<d.con.size();i++)s+=((StringItem)d.con.get(i)).getText();
		return s;
	}

	/** Waits until the item's console has said "Download Stopped!" the given number of times. */
	String stopped(DownloadItem d,int times) throws Exception
	{
		// With limit -1 a trailing empty part is kept, so the part count is occurrences plus one:
		// "x\nDownload Stopped!\n" splits into 2 parts. Polls up to 2000 times 10 ms, and the
		// assert message shows the log.
		for(int i=0;i<2000 && log(d).split("Download Stopped!",-1).length<=times;i++)Thread.sleep(10);
		assertEquals(log(d),times+1,log(d).split("Download Stopped!",-1).length);
		return log(d);
	}

	/** Select, then Select again once some bytes, but not all, have come. */
	void startAndPause(DownloadItem d) throws Exception
	{
		keys(-5);
		for(int i=0;i<2000 && d.filesized==0;i++)Thread.sleep(1);
		keys(-5);
		assertTrue(stopped(d,1).contains("Save Successful"));
		// A count strictly between 0 and the full size proves the pause came partway through.
		assertTrue(d.filesized>0 && d.filesized<d.filesize);
	}

	void assertSameFile(String name,String cardName) throws Exception
	{
		assertArrayEquals(Files.readAllBytes(new File(served,name).toPath()),Files.readAllBytes(new File(card,cardName).toPath()));
	}

	/** A server that promises the length named in the path, sends a third of it and closes. */
	static String cutShort() throws Exception
	{
		ServerSocket ss=new ServerSocket(0);
		Thread t=new Thread(()->{
			// Serves one connection after another; any error on a connection is dropped and the
			// loop accepts the next.
			while(true)try(Socket s=ss.accept())
			{
				BufferedReader in=new BufferedReader(new InputStreamReader(s.getInputStream()));
				// "GET /300000 HTTP/1.1" splits on slash or space into GET, "", 300000, HTTP, 1.1,
				// so index 2 is the promised length.
				int n=Integer.parseInt(in.readLine().split("[/ ]")[2]);
				while(!in.readLine().isEmpty());
				s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: "+n+"\r\n\r\n").getBytes());
				// For 300000 this sends 100000 zero bytes, then try-with-resources closes the
				// socket.
				s.getOutputStream().write(new byte[n/3]);
			}catch(Exception e){}
		});
		// Daemon, so the endless accept loop does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return "http://localhost:"+ss.getLocalPort()+"/";
	}

	@Test
	public void startsOnTheMainScreenWithNoItems() throws Exception
	{
		assertEquals(0,mc.totalitems);
		assertEquals(-1,mc.currentitem);
		assertTrue(mc.normalscreen);
		// On a tall screen the shading of the bars stops at white.
		Headless.main(new String[]{"--appclassloader","system","--resizableDevice","1080","1920","MainMidlet"});
		mc=((MainMidlet)MIDletBridge.getCurrentMIDlet()).mc;
		int[] top=new int[2];
		// Reads the pixel at (w/2, 1) of each bar image into top; -1 is opaque white, 0xFFFFFFFF.
		mc.commandme.getRGB(top,0,1,mc.w/2,1,1,1);
		mc.exit.getRGB(top,1,1,mc.w/2,1,1,1);
		assertArrayEquals(new int[]{-1,-1},top);
	}

	@Test
	public void addsItemsUpToTheLimitAndRefusesABadUrl() throws Exception
	{
		add(base+"get?id=5");
		shows(mc);
		assertEquals(1,mc.currentitem);
		// The card name is the URL's last part with "?" and "=" shown as "q" and "e".
		assertTrue(new File(card,"getqide5").isFile());
		// No scheme, so an Alert comes back and the item count stays at 1.
		Alert bad=(Alert)add("localhost/x.bin");
		assertEquals("Введите правильный URL",bad.getString());
		assertEquals(1,mc.totalitems);
		for(int i=2;i<=5;i++)add(base+i+".bin");
		assertEquals(5,mc.currentitem);
		assertEquals("Limit Reached",((Alert)add(base+"6.bin")).getTitle());
		assertEquals(5,mc.totalitems);
	}

	@Test
	public void downloadsAFileWhole() throws Exception
	{
		add(base+"a.bin");
		DownloadItem d=item();
		keys(-5);
		assertTrue(stopped(d,1).contains("Download Complete!"));
		assertSameFile("a.bin","a.bin");
		// perc is only updated by painting, so a paint is needed before it is read.
		mc.paint(Image.createImage(mc.w,mc.h).getGraphics());
		assertEquals(100f,mc.perc,0);
		keys(-5);
		assertTrue(log(d).endsWith("Download Already Complete!\n"));
		// FileHost answers a missing file with 404.
		add(base+"none.bin");
		keys(-5);
		assertTrue(stopped(item(),1).contains("File Not Found!"));
		// The server closes early, once in the full blocks and once in the tail reads.
		String cut=cutShort();
		for(int n:new int[]{300000,3000})
		{
			add(cut+n);
			keys(-5);
			assertFalse(stopped(item(),1).contains("Download Complete!"));
			// filesized counts only bytes received: 100000 and 1000.
			assertEquals(n/3,item().filesized);
		}
	}

	@Test
	public void pausesAndStartsAgain() throws Exception
	{
		add(base+"big.bin");
		DownloadItem d=item();
		startAndPause(d);
		keys(-5);
		for(int i=0;i<2000 && d.filesized<d.filesize/2;i++)Thread.sleep(1);
		// Pause and start again at once: the new run takes over where the old one stopped.
		keys(-5,-5);
		// Three stops: the first pause, the pause just before restarting, and the final run that
		// completes.
		assertTrue(stopped(d,3).endsWith("Download Complete!\nDownload Stopped!\n"));
		assertSameFile("big.bin","big.bin");
	}

	@Test
	public void keepsDownloadsAcrossRestarts() throws Exception
	{
		// FileHost ignores the query and serves big.bin, while the card name becomes
		// "big.binqfrome1".
		add(base+"big.bin?from=1");
		startAndPause(item());
		long saved=item().filesized;
		add(base+"big2.bin");
		startAndPause(item());
		midlet.destroyApp(true);
		// One more byte on the server makes big2.bin's size differ from the saved one.
		Files.write(new File(served,"big2.bin").toPath(),new byte[1],java.nio.file.StandardOpenOption.APPEND);
		// A new canvas reloads both items from the record store, with sizes kept from before the
		// restart.
		mc=new MyCanvas(midlet,dis);
		assertEquals(2,mc.totalitems);
		// Load order is not fixed, so the selection moves down when the first item is not the
		// big.bin one.
		if(!mc.ditem[0].filename.equals("big.binqfrome1"))keys(-2);
		DownloadItem d=item();
		assertEquals(16<<20,d.filesize);
		assertEquals(saved,d.filesized);
		keys(-5);
		assertTrue(stopped(d,1).contains("Download Complete!"));
		assertSameFile("big.bin","big.binqfrome1");
		keys(-2,-5);
		assertTrue(stopped(item(),1).contains("File Size Changed!"));
	}

	@Test
	public void getsTheRealLinkOfARapidshareFile() throws Exception
	{
		// A path containing /rapidshare.com/ gets FileHost's two host pages, whose last form leads
		// to /a.bin.
		add(base+"rapidshare.com/files/1/a.bin");
		keys(-5);
		assertTrue(stopped(item(),1).contains("Download Complete!"));
		assertSameFile("a.bin","a.bin");
		add(base+"rapidshare.com/files/1/none.bin");
		keys(-5);
		String log=stopped(item(),1);
		assertTrue(log,log.contains("Файл не найден") && log.contains("Cant Find Link"));
	}

	@Test
	public void consoleOpensClearsAndCloses() throws Exception
	{
		add(base+"a.bin");
		keys(-3);
		shows(item().con);
		command("Clear",Command.SCREEN,item().con);
		assertEquals(0,item().con.size());
		command("Exit",Command.EXIT,item().con);
		shows(mc);
	}

	@Test
	public void movesBetweenItemsWithWrapAround() throws Exception
	{
		for(int i=1;i<=3;i++)add(base+i+".bin");
		keys(-2);
		assertEquals(1,mc.currentitem);
		keys(-1);
		assertEquals(3,mc.currentitem);
		keys(-1);
		assertEquals(2,mc.currentitem);
	}

	@Test
	public void deletesOnlyOnYes() throws Exception
	{
		for(int i=1;i<=3;i++)add(base+i+".bin");
		DownloadItem first=mc.ditem[0];
		keys(-6,-2,-6,-7);
		assertEquals(3,mc.totalitems);
		// The record store count follows totalitems, so a declined delete keeps every record.
		assertEquals(3,first.rs.getNumRecords());
		keys(-2,-6,-2,-6,-6);
		assertEquals(2,mc.totalitems);
		assertEquals(2,first.rs.getNumRecords());
		// After the first item is deleted the rest move up to the front of ditem.
		assertEquals("2.bin",mc.ditem[0].filename);
		assertEquals("3.bin",mc.ditem[1].filename);
		assertTrue(mc.normalscreen);
	}

	@Test
	public void exitsOnYesAndSavesEveryItem() throws Exception
	{
		add(base+"a.bin");
		DownloadItem d=item();
		keys(-5);
		stopped(d,1);
		keys(-7,-7);
		assertTrue(mc.normalscreen);
		assertSame(midlet,MIDletBridge.getCurrentMIDlet());
		keys(-7,-6);
		assertNotSame(midlet,MIDletBridge.getCurrentMIDlet());
		// The saved record holds size, downloaded bytes, 0 and the URL twice, joined by "|".
		assertEquals("300000|300000|0|"+base+"a.bin|"+base+"a.bin",new String(d.rs.getRecord(d.rsid)));
	}
}
