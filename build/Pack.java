/*
 * For each of the two models AndroidNormal and AndroidLarge, gzips every .lua file from the
 * directory in the first argument into a model folder under the second. It then writes client.data
 * in that folder, indexing every regular file there in sorted order.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.GZIPOutputStream;

public class Pack {
	public static void main(String[] a) throws IOException {
		Path lua = Paths.get(a[0]), classes = Paths.get(a[1]);
		for (String model : new String[] {"AndroidNormal", "AndroidLarge"}) {
			Path dir = Files.createDirectories(classes.resolve(model));
			if (Files.isDirectory(lua)) {
				try (DirectoryStream<Path> ds = Files.newDirectoryStream(lua, "*.lua")) {
					for (Path p : ds) {
						String n = p.getFileName().toString();
						// Cuts the four-character ".lua" suffix, so "map.lua" becomes
						// "map.etf.gz".
						try (OutputStream o = new GZIPOutputStream(Files.newOutputStream(dir.resolve(n.substring(0, n.length() - 4) + ".etf.gz")))) {
							Files.copy(p, o);
						}
					}
				}
			}
			// The TreeSet keeps the index sorted, and client.data is skipped so a rerun does not
			// list itself.
			TreeSet<String> names = new TreeSet<>();
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
				for (Path p : ds)
					if (Files.isRegularFile(p) && !p.getFileName().toString().equals("client.data"))
						names.add(p.getFileName().toString());
			}
			try (DataOutputStream d = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(dir.resolve("client.data"))))) {
				// The index is an int count, then each name in modified UTF-8 followed by the int
				// 1.
				d.writeInt(names.size());
				for (String n : names) {
					d.writeUTF(n);
					d.writeInt(1);
				}
			}
		}
	}
}
