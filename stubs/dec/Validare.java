/*
 * Stand-in for the host program that loads the plug-in: Validare [-e] <file> [<declaration id>]
 * validates a signed A4200 declaration; -e extracts the values only, an id registers it in the
 * database. Prints the return code, the error file's lines and the info.
 */
package dec;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

public class Validare {
	public static void main(String[] args) throws Exception {
		int i = args.length > 0 && args[0].equals("-e") ? 1 : 0;
		if (args.length <= i) {
			System.out.println("Utilizare: Validare [-e] <fisier> [<id declaratie>]");
			return;
		}
		String fisier = new File(args[i]).getAbsolutePath();
		DECValidatorRoot validator = new galnenix.v0.ValidatorImpl();
		validator._info._libPath = Params.getProperty("libPath", "");
		validator._info._rootPath = Params.getProperty("rootPath", "");
		validator._extractValuesFlag = i;
		if (args.length > i + 1) {
			validator._info._decId = Long.parseLong(args[i + 1]);
			validator._writeDB = true;
		}
		int ret = validator.parseDocument("A4200", fisier, fisier + ".err.txt", 0, 0, "L");
		System.out.println("ret=" + ret);
		Files.readAllLines(Path.of(fisier + ".err.txt")).forEach(System.out::println);
		Info info = validator.getInfo();
		System.out.println("tipPerioada=" + info._tipPerioada + " an=" + info._an + " luna=" + info._luna + " perioada="
				+ info._perioada + " sumaControl=" + info._sumaControl + " cif=" + info._cif);
		for (String nume : info._values.keySet())
			System.out.println(nume + "=" + info.getValue(nume));
	}
}
