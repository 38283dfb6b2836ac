import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

/**
 * One download. Its progress lives in one record of the "downloads" store, and run performs the
 * transfer on a new thread at each start.
 */
public class DownloadItem extends Thread
{
	Console con;
	RecordStore rs;
	String filename,url,aurl,record;
	long filesize,filesized;
	int dtype,rsid;
	boolean running=false,complete=false;
	Thread runner;
	public DownloadItem(String u)
	{
		url=u;
		filesize=0;filesized=0;
		aurl="notavail";
		if(url.indexOf("rapidshare.com")!=-1)dtype=1;
		else if(url.indexOf("megaupload.com")!=-1)dtype=2;		
		else dtype=0;
		buildFileName();
		// Record starts with both sizes zero; rsid keeps its id for later setRecord and
		// deleteRecord calls.
		getRecordStore();
		buildRecordString();
		try
		{
			byte[] b=record.getBytes();
			rsid=rs.addRecord(b,0,b.length);
		}catch(Exception e){}
		con=new Console(this);
		try
		{
			con.puts("Creating File");
			FileConnection fc=(FileConnection)Connector.open("file://localhost/"+"E:/"+filename);
			try
			{
				fc.create();
			}
			finally
			{
				fc.close();
			}
			con.puts("File Created");
		}catch(Exception e)
		{
			con.puts("Error Creating File!\nMay Be File Already Exists.\nThen File Will Be Overwritten.");
		}
	}
	/**
	 * Rebuilds an item from record i, laid out "filesize|filesized|dtype|url|aurl" as
	 * buildRecordString writes it; a malformed record leaves later fields unset.
	 */
	public DownloadItem(int i)
	{
		getRecordStore();
		rsid=i;
		try
		{
			String s=new String(rs.getRecord(rsid));
			String s1="";
			int find=s.indexOf('|');
			s1=s.substring(0,find);
			filesize=Integer.parseInt(s1);
			s=s.substring(find+1);
			find=s.indexOf('|');
			s1=s.substring(0,find);
			filesized=Integer.parseInt(s1);
			s=s.substring(find+1);
			find=s.indexOf('|');
			s1=s.substring(0,find);
			dtype=Integer.parseInt(s1);
			s=s.substring(find+1);
			find=s.indexOf('|');
			url=s.substring(0,find);
			aurl=s.substring(find+1);
			buildFileName();
			// A zero size means the length was never learned, so it does not count as complete.
			if(filesize==filesized && filesize!=0) complete=true;
		}catch(Exception e){}
		con=new Console(this);
	}
	public void getRecordStore()
	{
		try
		{
			// The store must already exist here; MyCanvas.populate opens it with create set before
			// any item is built.
			rs=RecordStore.openRecordStore("downloads",false);
		}catch(Exception e){}
	}
	public void buildFileName()
	{
		// Name is the text after the last slash, with characters a file path may not hold swapped
		// for letters, e.g. "get?id=5" becomes "getqide5".
		filename=url.substring(url.lastIndexOf('/')+1);
		filename=filename.replace('?','q');
		filename=filename.replace('=','e');
		filename=filename.replace(':','c');
		filename=filename.replace('*','s');
		filename=filename.replace('"','i');
		filename=filename.replace('<','l');
		filename=filename.replace('>','r');
		filename=filename.replace('|','o');
	}
	public void buildRecordString()
	{
		record=filesize+"|"+filesized+"|"+dtype+"|"+url+"|"+aurl;
	}
	public void pausedownload()
	{
		if(running)running=false;
		// Clearing running only stops run at its next 4096-byte read; the current counts are saved
		// either way.
		if(saveprogress())con.puts("Save Successful");
		else con.puts("Save Failed");
	}
	public void startdownload()
	{
		if(!complete)
		{
			running=true;
			// A thread starts once only, so each start or restart runs run() on a new one; a run
			// still ending after a pause finishes first, as run is synchronized.
			(runner=new Thread(this)).start();
		}
		else con.puts("Download Already Complete!");
	}
	public boolean saveprogress()
	{
		try
		{
			buildRecordString();
			byte[] b=record.getBytes();
			rs.setRecord(rsid,b,0,b.length);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	public void deletedownload()
	{
		try
		{
			rs.deleteRecord(rsid);
		}catch(Exception e){}
	}	
	public synchronized void run()
	{
		boolean areweok=true;
		running=true;
		con.puts("Checking URL");
		if(dtype==1)
		{
			// Progress cannot be resumed for this type, so the saved counts are dropped.
			filesize=0;//Force Only for rapidshare
			filesized=0;//Force Only for rapidshare
			con.puts("Download Is Rapidshare Type");
			con.puts("Attention!\nRapidshare Doesnot Supports Resuming.");
			con.puts("So, Stopping The Download Means It Will Start From Beginning.");
			con.puts("Trying To Get Actual Link");
			RapidsharePlugin rp=new RapidsharePlugin(url,con);
			String returned=rp.process();// return "done" if finishes its job;
			if(returned!="done")
			{
				con.puts(returned);
				areweok=false;
			}
			else aurl=rp.getLink();
		}
		else 
		{
			con.puts("Download Is General Type");
			aurl=url;
		}
		if(areweok==false)con.puts("Cant Find Link");
		else
		{
			try
			{
				con.puts("Found Actual Link:");
				con.puts(aurl,true);
				con.puts("Creating Connection...");
				HttpConnection streamConnection = (HttpConnection) Connector.open(aurl);
				if(dtype!=1)
				{
					// Asks for bytes from filesized onward, so getLength reports only what
					// remains.
					streamConnection.setRequestProperty("Range","bytes="+filesized+"-");
					con.puts("Resume Supported!");
				}
				con.puts("Response Code:"+streamConnection.getResponseCode());
				con.puts("Connection Is Established");
				long llength=streamConnection.getLength();
				
				// getLength gives -1 when the server sends no length.
				if(llength<1)
				{
					con.puts("File Not Found!");
					streamConnection.close();
				}
				else
				{
					if(filesize==0)filesize=llength;
					// Saved plus remaining must equal the known total, e.g. filesize 1000 with 400
					// saved needs llength 600.
					if(filesize-filesized!=llength)
					{
						con.puts("File Size Changed!");
						con.puts("Local File="+filesize+" bytes");
						con.puts("Remote File="+(llength+filesized)+" bytes");
						streamConnection.close();
					}
					else
					{											
						InputStream is = streamConnection.openInputStream();
						FileConnection fc=(FileConnection)Connector.open("file://localhost/E:/"+filename);
						// Writing starts at offset filesized so resumed bytes follow the saved
						// ones.
						OutputStream os=fc.openOutputStream(filesized);
						int i=0;
						byte b[]=new byte[4096];
						con.puts("Everything Fine");
						con.puts("Starting Download");
						// Full blocks while at least 4096 bytes remain; clearing running, a newer
						// start or the end of the stream exits here.
						while(running && runner==Thread.currentThread() && filesize-filesized>=4096)
						{
							i=is.read(b,0,4096);
							if(i!=-1)
							{
								os.write(b,0,i);
								filesized=filesized+i;
							}
							else break;
						}
						// Tail reads ask for exactly the remaining count so filesized never passes
						// filesize; the end of the stream exits here too.
						if(filesize-filesized<4096)
						{
							while(filesize-filesized!=0)
							{
								i=is.read(b,0,(int)(filesize-filesized));
								if(i!=-1)
								{
									os.write(b,0,i);
									filesized=filesized+i;
								}
								else break;
							}
						}
						if(filesize==filesized && filesize!=0) 
						{
							complete=true;
							con.puts("Download Complete!");
						}
						os.close();
						fc.close();
						is.close();
						streamConnection.close();
					}
				}
			}catch(Exception e)
			{
				con.puts("Exception Error!");
			}
		}
		con.puts("Download Stopped!");
		running=false;
	}
}
