/*
 * Stand-in for the outside signature library that ValidatorImpl loads by reflection from the jar(s)
 * of the setting libVerificareSemnaturi; the build packs it into a jar of its own under target/.
 */
package semnaturixml;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

public class Semnaturi {

	private static String _eroareTehnica;

	// "" when every signature of the file verifies with the certificate, "0" when one does not, a
	// longer text when the check itself fails
	public static String verificareSemnaturaR(String fisier, ByteArrayInputStream certificat) {
		_eroareTehnica = null;
		try {
			certificat.reset();
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certificat);
			CMSSignedData semnat = new CMSSignedData(Files.readAllBytes(Path.of(fisier)));
			if (semnat.getSignerInfos().size() == 0)
				return "0";
			for (SignerInformation semnatar : semnat.getSignerInfos())
				if (!semnatar.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)))
					return "0";
			return "";
		} catch (Exception ex) {
			_eroareTehnica = ex.toString();
			return "Eroare la verificarea semnaturii electronice.";
		}
	}

	public static String getEroareTehnica() {
		return _eroareTehnica;
	}
}
