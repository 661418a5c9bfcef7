// Stand-in for the maker's ticket upload, hosted mail relay and latest-version endpoints; keeps what it receives under DIR.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.*;
import java.util.zip.*;

/** Usage: java stubs/MakerEndpoints.java PORT [VERSION] [DIR]. Paths: POST /tickets/, POST /mail (GET = test), GET /version. */
public class MakerEndpoints {
  static String version;
  static Path dir;
  static int seq;

  public static void main(String[] args) throws Exception {
    version = args.length > 1 ? args[1] : "0.0.0";
    dir = Paths.get(args.length > 2 ? args[2] : "stub-data");
    HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
    server.createContext("/", MakerEndpoints::handle);
    server.start();
    System.out.println("Maker stand-in on port " + args[0] + ", version " + version + ", data in " + dir.toAbsolutePath());
  }

  static synchronized Path newFolder(String kind) throws IOException {
    Path p = dir.resolve(kind).resolve(new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + "-" + (++seq));
    return Files.createDirectories(p);
  }

  static void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    byte[] body = ex.getRequestBody().readAllBytes();
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    String answer = "OK";
    int status = 200;
    if (path.startsWith("/version")) {
      answer = version;
    } else if (path.startsWith("/tickets") && "POST".equals(ex.getRequestMethod())) {
      saveTicket(newFolder("tickets"), body, type);
    } else if (path.startsWith("/mail") && "POST".equals(ex.getRequestMethod())) {
      saveMail(body);
      answer = "SUCCESS";
    } else if (!path.startsWith("/mail")) {
      status = 404;
      answer = "Not found";
    }
    System.out.println(ex.getRequestMethod() + " " + path + " -> " + status);
    byte[] out = answer.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
    ex.sendResponseHeaders(status, out.length);
    ex.getResponseBody().write(out);
    ex.close();
  }

  static void saveTicket(Path folder, byte[] body, String type) throws IOException {
    int b = type.indexOf("boundary=");
    String text = new String(body, StandardCharsets.ISO_8859_1);
    String delim = "--" + type.substring(b + 9).split(";")[0].trim().replace("\"", "");
    int pos = text.indexOf(delim);
    int n = 0;
    while (pos >= 0) {
      int head = pos + delim.length();
      int start = text.indexOf("\r\n\r\n", head);
      int end = text.indexOf("\r\n" + delim, head);
      if (start < 0 || end < 0) break;
      String headers = text.substring(head, start);
      byte[] data = text.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
      String name = headers.contains("filename=\"") ? headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1") : "part" + (++n);
      if (!unzip(data, folder)) Files.write(folder.resolve(Paths.get(name).getFileName()), data);
      pos = end + 2;
    }
  }

  static boolean unzip(byte[] data, Path folder) throws IOException {
    boolean any = false;
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
      for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
        if (e.isDirectory()) continue;
        Path target = folder.resolve(Paths.get(e.getName()).getFileName().toString());
        Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
        any = true;
      }
    }
    return any;
  }

  static void saveMail(byte[] body) throws IOException {
    String text = new String(body, StandardCharsets.UTF_8);
    StringBuilder sb = new StringBuilder();
    Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(text);
    while (m.find()) {
      sb.append(m.group(1)).append(": ").append(unescape(m.group(2))).append("\n");
    }
    if (sb.length() == 0) sb.append(text);
    Files.write(newFolder("mail").resolve("message.txt"), sb.toString().getBytes(StandardCharsets.UTF_8));
  }

  static String unescape(String s) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 == s.length()) { sb.append(c); continue; }
      c = s.charAt(++i);
      if (c == 'u') { sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
      else sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c);
    }
    return sb.toString();
  }
}
