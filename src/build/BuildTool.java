import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Build step, run by the pom with the JDK's single-file launcher. It makes the files the game
 * reads from its parts in the repository:
 * <ul>
 *   <li>lang TEXTS OUT: lang.dat, an int count and then that many UTF strings, one a line of TEXTS.</li>
 *   <li>pak DIR OUT: a pack as MainMidlet.openResource and readResource read it. The header is the
 *   entry count and the index size in bytes, then per entry a 24-byte name, an offset from the
 *   start of the file and a size; the entries' bytes follow.</li>
 *   <li>jad JAR OUT: the suite's JAD, the MIDlet and MicroEdition lines of the jar's manifest plus
 *   the jar's URL and size.</li>
 * </ul>
 */
public class BuildTool {
  public static void main(String[] args) throws Exception {
    File out = new File(args[2]);
    out.getParentFile().mkdirs();
    if (args[0].equals("lang")) {
      List<String> texts = Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8);
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(out));
      dos.writeInt(texts.size());
      for (String text : texts) {
        dos.writeUTF(text);
      }
      dos.close();
    } else if (args[0].equals("pak")) {
      File[] files = new File(args[1]).listFiles();
      Arrays.sort(files);
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(out));
      dos.writeInt(files.length);
      dos.writeInt(files.length * 32);
      int offset = 8 + files.length * 32;
      for (File file : files) {
        dos.write(Arrays.copyOf(file.getName().getBytes(StandardCharsets.US_ASCII), 24));
        dos.writeInt(offset);
        dos.writeInt((int) file.length());
        offset += (int) file.length();
      }
      for (File file : files) {
        dos.write(Files.readAllBytes(file.toPath()));
      }
      dos.close();
    } else if (args[0].equals("jad")) {
      File jar = new File(args[1]);
      PrintWriter jad = new PrintWriter(out, "UTF-8");
      JarFile jarFile = new JarFile(jar);
      for (Map.Entry<Object, Object> entry : jarFile.getManifest().getMainAttributes().entrySet()) {
        String key = entry.getKey().toString();
        if (key.startsWith("MIDlet-") || key.startsWith("MicroEdition-")) {
          jad.println(key + ": " + entry.getValue());
        }
      }
      jarFile.close();
      jad.println("MIDlet-Jar-URL: " + jar.getName());
      jad.println("MIDlet-Jar-Size: " + jar.length());
      jad.close();
    }
  }
}
