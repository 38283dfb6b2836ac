/*
 * Resolves a file-host page URL into a direct download link by screen-scraping two HTML responses.
 * process fetches the page at URL, maps known error phrases to short status strings, and takes the
 * form action from it. It then POSTs a fixed form body to that action, checks the reply for
 * further limit messages, and reads a countdown from it. After handing that countdown to the
 * Console, it stores the second form's action in link for getLink. Progress text goes to the
 * Console along the way.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class RapidsharePlugin
{
   /**
    * Receives progress messages and the countdown wait.
    */
   Console con;
   String URL;
   /**
    * Stays null until process reaches its final step, so getLink returns null before that or after
    * any failure.
    */
   String link;
   int countdown;


   RapidsharePlugin(String _URL, Console _con)
   {
      URL = _URL;
      con = _con;
   }

   String getLink()
   {
      return link;
   }

   /**
    * Copies the stream in 1024-byte chunks until read returns -1, so the whole response body is
    * held in memory.
    */
   private static byte[] readAll(DataInputStream in) throws IOException
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int n;
      while((n = in.read(chunk)) != -1)
         out.write(chunk, 0, n);
      return out.toByteArray();
   }


   String process()
   {
      DataInputStream dis = null;
      HttpConnection hc = null;
      String action, ret, data;
      byte[] buf;
      int p, p1;
      try
      {
         con.puts("Getting 1st Page.\nWait...");
         hc = (HttpConnection) Connector.open(URL);
         dis = new DataInputStream(hc.openInputStream());
         buf = readAll(dis);
         // Decodes with the platform default charset; only ASCII phrases are searched for, so this
         // is enough for the checks below.
         data = new String(buf);

         // Checks run in order and the first matching phrase decides the result; the last two only
         // pass pages that contain both "dl.start" and a form.
         if(data.indexOf("Due to a violation of our terms of use, the file has been removed from the server")!= -1)
            return "Файл удален";
         else if(data.indexOf("This limit is reached")!= -1)
            return "Limit Reached";
         else if (data.indexOf("This file is suspected to contain illegal content and has been blocked")!= -1)
            return "Illegal Contents";
         else if (data.indexOf("The file could not be found")!= -1)
            return "Файл не найден";
         else if (data.indexOf("The uploader has removed this file from the server")!= -1)
            return "Файл удален";
         else if (data.indexOf("This file has been removed from the server, because the file has not been accessed in a long time")!= -1)
            return "Файл удален";
         else if (data.indexOf("is momentarily not available")!=-1)
            return "Temporarily Unavailable";
         else if (data.indexOf("unavailable due to hardware-problems")!=-1)
            return "Hardware Problem";
         else if (data.indexOf("is already downloading a file")!=-1)
            return "Your IP Is Already Downloading";
         else if (data.indexOf("dl.start")==-1)
            return "Unknown Error";
         else if (data.indexOf("<form action=")== -1)
            return "Unknown Error";
         // skip past <form action=" to the start of the URL
         p=data.indexOf("<form action=") +14;
         action = data.substring(p, data.indexOf("method",p)-2);

         con.puts("Done");
         con.puts("Getting 2nd Page.\nWait...");

         // The first connection is closed before the POST connection is opened.
         dis.close();
         hc.close();
         hc = (HttpConnection) Connector.open(action);
         hc.setRequestMethod(HttpConnection.POST);
         hc.setRequestProperty("Referer", URL);
         hc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         // 13 is the byte length of the body "dl.start=Free" written below.
         hc.setRequestProperty("Content-Length", "13");

         OutputStream os = hc.openOutputStream();
         os.write("dl.start=Free".getBytes());
         os.close();

         dis = new DataInputStream(hc.openInputStream());
         buf = readAll(dis);
         data = new String(buf);

         if(data.indexOf("is not allowed to use the free-service anymore today")!=-1)
            return "Day Limit Reached";
         else if (data.indexOf("This limit is reached")!= -1)
            return "Limit Reached";
         else if(data.indexOf("This file exceeds your download-limit")!= -1)
            return "Download Limit Exceeded";
         else if(data.indexOf("is already downloading a file")!= -1)
            return "Your IP Is Already Downloading";
         else if(data.indexOf("This file can only be downloaded by becoming a")!= -1)
            return "Only For Members";
         else if(data.indexOf("try again in")!= -1)
            return "Try Few Minutes Later";
         else if(data.indexOf("Too many users downloading right now")!= -1)
            return "Too Many Users";
         else if(data.indexOf("Too many connections")!= -1)
            return "Too Many Connections";
         else if(data.indexOf("try again later")!= -1)
            return "Try Few Minutes Later";

         else if(data.indexOf("var c=")==-1)
            return "Unknown Error";
         p=data.indexOf("var c=") + 6;
         // Reads the digits between "var c=" and the next semicolon; non-numeric text throws and
         // ends up in the catch below.
         countdown = Integer.parseInt(data.substring(p,data.indexOf(";",p)));

         con.puts("Got A Countdown Of " + countdown +" "+"Seconds");

         // countdown
         con.putwait(countdown);

         p1=data.indexOf("form name=");
         // Adds 8 to skip action=" including its quote; if "form name=" is absent, p1 is -1 and
         // the search starts at the beginning.
         p=data.indexOf("action=",p1)+8;

         link = data.substring(p, data.indexOf("method",p)-2);

         if(dis!=null) dis.close();
         if(hc!=null) hc.close();

         return "done";
      }
      catch(Exception e)
      {
         // Any exception, including a failed parse or out-of-range substring, makes its text the
         // return value, so callers get "done", a status phrase or an error string.
         ret=e.toString();
         e.printStackTrace();
         return ret;
      }
      finally
      {
         try
         {
            if(dis!=null) dis.close();
            if(hc!=null) hc.close();
         }
         catch(IOException e) {}
      }
   }
}
