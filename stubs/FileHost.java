// Stand-in for the Rapidshare file host and for a plain web server, so that the downloader can be
// tried and tested here: it serves the files of one folder on localhost.
//   GET /NAME                    the file, whole or, with "Range: bytes=N-", from byte N on (206)
//   GET .../rapidshare.com/.../NAME  the host's first page, whose form posts dl.start=Free back to it
//   POST to that page            the second page: a countdown and the form that leads to /NAME
// Start: java stubs/FileHost.java FOLDER PORT [COUNTDOWN]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class FileHost
{
   public static void main(String[] args) throws IOException
   {
      int countdown = args.length > 2 ? Integer.parseInt(args[2]) : 5;
      HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]), countdown);
      System.out.println("Serving " + args[0] + " on http://localhost:" + server.getAddress().getPort() + "/");
   }

   /** Starts serving folder on localhost:port (0 picks a free port) and returns the server. */
   public static HttpServer start(File folder, int port, int countdown) throws IOException
   {
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/", exchange -> {
         try
         {
            String path = exchange.getRequestURI().getPath();
            File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
            if (path.contains("/rapidshare.com/"))
               hostPage(exchange, file, countdown);
            else
               sendFile(exchange, file);
         }
         finally
         {
            exchange.close();
         }
      });
      server.start();
      return server;
   }

   static void hostPage(HttpExchange exchange, File file, int countdown) throws IOException
   {
      String host = exchange.getRequestHeaders().getFirst("Host");
      String page;
      if (!file.isFile())
         page = "<p>The file could not be found. Please check the download link.</p>";
      else if (exchange.getRequestMethod().equals("GET"))
         page = "<form action=\"http://" + host + exchange.getRequestURI().getPath() + "\" method=\"post\">"
            + "<input type=\"submit\" name=\"dl.start\" value=\"Free\"></form>";
      else if (new String(exchange.getRequestBody().readAllBytes()).equals("dl.start=Free"))
         page = "<script>var c=" + countdown + ";</script>"
            + "<form name=\"dlf\" action=\"http://" + host + "/" + file.getName() + "\" method=\"post\">"
            + "<input type=\"submit\" value=\"Download\"></form>";
      else
         page = "<p>Unknown request.</p>";
      byte[] body = page.getBytes("UTF-8");
      exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
   }

   static void sendFile(HttpExchange exchange, File file) throws IOException
   {
      if (!file.isFile())
      {
         exchange.sendResponseHeaders(404, -1);
         return;
      }
      long length = file.length(), from = 0;
      String range = exchange.getRequestHeaders().getFirst("Range");
      boolean ranged = range != null && range.matches("bytes=\\d+-");
      if (ranged)
         from = Long.parseLong(range.substring(6, range.length() - 1));
      if (from > length)
      {
         exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
         exchange.sendResponseHeaders(416, -1);
         return;
      }
      if (ranged)
         exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
      exchange.sendResponseHeaders(ranged ? 206 : 200, length - from == 0 ? -1 : length - from);
      try (FileInputStream in = new FileInputStream(file))
      {
         in.skip(from);
         in.transferTo(exchange.getResponseBody());
      }
   }
}
