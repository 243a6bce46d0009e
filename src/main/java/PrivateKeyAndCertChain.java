/*
 * Holds a private key together with its certificate chain, filled field by field.
 */
import java.security.PrivateKey;
import java.security.cert.Certificate;

public class PrivateKeyAndCertChain
{
   public PrivateKey mPrivateKey;
   public Certificate[] mCertificationChain;
}
