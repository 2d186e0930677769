package galnenix;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bouncycastle.cms.CMSSignedData;

public class Semnaturi {

	// detaliul tehnic al ultimei erori, null daca nu a fost eroare
	public static String _erori;

	/**
	 * Writes the XML inside a signed file (CMS SignedData, DER) to xmlOut and returns null. A file
	 * that is plain XML is still written and gives a text starting with "*"; a file that can't be
	 * read gives an error text.
	 */
	public static String getOriginalFile(String signedFile, String xmlOut, String name) {
		_erori = null;
		if (name == null)
			name = new File(signedFile).getName();
		try {
			byte[] date = Files.readAllBytes(Path.of(signedFile));
			String rez = null;
			try {
				date = (byte[]) new CMSSignedData(date).getSignedContent().getContent();
			} catch (Exception ex) {
				if (!new String(date, 0, Math.min(date.length, 100), "UTF-8").trim().startsWith("<"))
					throw ex;
				rez = "*Fisierul " + name + " nu este semnat electronic.";
			}
			Files.write(Path.of(xmlOut), date);
			return rez;
		} catch (Exception ex) {
			_erori = ex.toString();
			return "Eroare la extragerea XML-ului din fisierul semnat " + name + ".";
		}
	}
}
