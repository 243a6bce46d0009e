/*
 * Tests drive the modal certificate dialog against a PKCS#11 token that is loaded once for the
 * whole class. Because run() blocks until the dialog closes, each test queues its actions through
 * a window listener before calling run(). The actions save what they read into arrays captured by
 * the lambda, and the assertions check those arrays once run() has returned. Every dialog is
 * disposed afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs the dialog on the SoftHSM2 token that stubs/token.sh makes, loaded as the example loads it. */
public class PKCSCertChainDialogTest
{
   /**
    * Shared by all tests and filled once by loadToken before any of them run.
    */
   static KeyStore token;

   @BeforeClass
   public static void loadToken() throws Exception
   {
      Provider provider = Security.getProvider("SunPKCS11").configure("stubs/pkcs11.cfg");
      Security.addProvider(provider);
      token = KeyStore.getInstance("PKCS11", provider);
      // The token PIN. A null stream reads entries from the device rather than from a file.
      token.load(null, "123456".toCharArray());
   }

   static Vector<String> aliases(KeyStore keyStore) throws Exception
   {
      return new Vector<>(Collections.list(keyStore.aliases()));
   }

   /** Queues the actions to run on the event thread once the modal dialog is open. */
   static void whenOpen(PKCSCertChainDialog dialog, Runnable actions)
   {
      dialog.addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowOpened(WindowEvent e)
         {
            // Deferring with invokeLater runs the actions after the open event is handled, while
            // run() is still blocked in the modal loop.
            SwingUtilities.invokeLater(actions);
         }
      });
   }

   static void pressSelect(PKCSCertChainDialog dialog)
   {
      // Relies on the select button being the SOUTH component of a BorderLayout content pane. The
      // casts fail if that layout changes.
      BorderLayout layout = (BorderLayout) dialog.getContentPane().getLayout();
      ((JButton) layout.getLayoutComponent(BorderLayout.SOUTH)).doClick();
   }

   /** Highlights the alias, presses the button and returns what run() returned. */
   static boolean choose(PKCSCertChainDialog dialog, String alias)
   {
      whenOpen(dialog, () -> {
         // Changing the list selection is what refreshes the details text, and the other test
         // depends on this.
         dialog.certificateList.setSelectedValue(alias, false);
         pressSelect(dialog);
      });
      // Blocks until the queued actions press the button and the dialog closes.
      boolean result = dialog.run();
      dialog.dispose();
      return result;
   }

   @Test
   public void showsDetailsOfTheHighlightedCertificate() throws Exception
   {
      Vector<String> aliases = aliases(token);
      PKCSCertChainDialog dialog = new PKCSCertChainDialog(aliases, token);
      String[] shown = new String[3];
      int[] selectedOnOpen = new int[1];
      whenOpen(dialog, () -> {
         // Expected to be 0, which shows the dialog highlights the first alias when it opens.
         selectedOnOpen[0] = dialog.certificateList.getSelectedIndex();
         shown[0] = dialog.textArea.getText();
         dialog.certificateList.setSelectedValue("signer", false);
         shown[1] = dialog.textArea.getText();
         dialog.certificateList.setSelectedValue("old-signer", false);
         shown[2] = dialog.textArea.getText();
         // Hiding the dialog ends the modal loop, so run() returns without any choice being made.
         dialog.setVisible(false);
      });
      dialog.run();
      dialog.dispose();

      assertEquals(0, selectedOnOpen[0]);
      // Alias order comes from the token's enumeration, so the expected subject is read from the
      // token rather than written out.
      String firstSubject = ((X509Certificate) token.getCertificate(aliases.get(0))).getSubjectDN().getName();
      assertTrue(shown[0], shown[0].startsWith("Issued TO: " + firstSubject + "\n"));
      assertTrue(shown[1], shown[1].contains("Issued TO: CN=Signer, O=Security\n"));
      assertTrue(shown[1], shown[1].contains("Validity Status: Valid\n"));
      assertTrue(shown[2], shown[2].contains("Validity Status: Expired\n"));
   }

   @Test
   public void choosingSignerLoadsItsKeyAndChain() throws Exception
   {
      PKCSCertChainDialog dialog = new PKCSCertChainDialog(aliases(token), token);
      assertTrue(choose(dialog, "signer"));

      assertNull(dialog.getErrorMessage());
      assertNotNull(dialog.getPrivateKey().mPrivateKey);
      // The first chain entry must be the token's own certificate for the chosen alias.
      assertEquals(token.getCertificate("signer"), dialog.getPrivateKey().mCertificationChain[0]);

      // An EC key under the RSA issuer "signer" is usable too.
      PKCSCertChainDialog ec = new PKCSCertChainDialog(aliases(token), token);
      assertTrue(choose(ec, "ec-signer"));
      assertNull(ec.getErrorMessage());
      assertEquals("EC", ec.getPrivateKey().mPrivateKey.getAlgorithm());
   }

   @Test
   public void failedChoicesAreReported() throws Exception
   {
      // No aliases: the button asks for a choice and the dialog stays open until it is closed.
      PKCSCertChainDialog empty = new PKCSCertChainDialog(new Vector<>(), token);
      String[] message = new String[1];
      boolean[] openAfterPress = new boolean[1];
      whenOpen(empty, () -> {
         pressSelect(empty);
         message[0] = empty.getErrorMessage();
         openAfterPress[0] = empty.isVisible();
         // A window-closing event is the only way out here, because pressing select with nothing
         // chosen leaves the dialog open.
         empty.dispatchEvent(new WindowEvent(empty, WindowEvent.WINDOW_CLOSING));
      });
      // Closing the window without a successful choice makes run() return false.
      assertFalse(empty.run());
      empty.dispose();
      assertEquals("Please select the certificate properly", message[0]);
      assertTrue(openAfterPress[0]);

      // A key entry that needs its own password is not released for the null password.
      KeyStore locked = KeyStore.getInstance("PKCS12");
      // Loading with null for both the stream and the password creates an empty in-memory store.
      locked.load(null, null);
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      locked.setKeyEntry("locked", generator.generateKeyPair().getPrivate(), "secret".toCharArray(),
            token.getCertificateChain("signer"));
      PKCSCertChainDialog dialog = new PKCSCertChainDialog(aliases(locked), locked);
      // run() still returns true because an alias was chosen. The failure shows only in the error
      // message and the null key.
      assertTrue(choose(dialog, "locked"));
      assertNotNull(dialog.getErrorMessage());
      assertNull(dialog.getPrivateKey().mPrivateKey);
   }
}
