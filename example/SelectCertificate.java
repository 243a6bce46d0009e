/*
 * Loads a PKCS#11 token through the SunPKCS11 provider configured from the first argument and
 * unlocks it with the PIN in the second. Every alias is then offered in the certificate dialog.
 * After run() returns, the chosen key's algorithm and the subject of the chain's first certificate
 * are printed, or the dialog's error message if no usable key was chosen.
 */
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Vector;

/** Opens the dialog on the token named by a SunPKCS11 config file and prints the choice. */
public class SelectCertificate
{
   public static void main(String[] args) throws Exception
   {
      Provider token = Security.getProvider("SunPKCS11").configure(args[0]);
      Security.addProvider(token);
      KeyStore keyStore = KeyStore.getInstance("PKCS11", token);
      // A null stream makes the keystore read from the token itself.
      keyStore.load(null, args[1].toCharArray());

      PKCSCertChainDialog dialog = new PKCSCertChainDialog(new Vector<>(Collections.list(keyStore.aliases())), keyStore);
      dialog.run();
      PrivateKeyAndCertChain chosen = dialog.getPrivateKey();
      // The error message is checked first because a failed choice can still leave a result object
      // whose key is null.
      if (dialog.getErrorMessage() == null && chosen.mPrivateKey != null)
      {
         System.out.println("Chosen key: " + chosen.mPrivateKey.getAlgorithm());
         System.out.println("Subject: " + ((X509Certificate) chosen.mCertificationChain[0]).getSubjectX500Principal());
      }
      else
      {
         System.out.println("No certificate chosen: " + dialog.getErrorMessage());
      }
      dialog.dispose();
   }
}
