/*
 * Shows a modal Swing dialog that lists key store aliases and displays subject, issuer, validity
 * dates and validity status for the highlighted one. On button press, it loads that alias's
 * certificate chain and private key into a shared holder and test-signs with the key before
 * hiding. The constructor builds the UI and listeners, and run() then blocks until the dialog is
 * hidden. Afterwards callers read getPrivateKey() and getErrorMessage(). List rows come from the
 * same vector the selection listener indexes, so row order and alias order always match.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PKCSCertChainDialog extends JDialog
{
   private static final long serialVersionUID = 7103716160586336201L;
   String strAliasName = null;
   String strErrorMsg = null;
   /**
    * Set true once the button handles a selected alias, even when loading failed. It stays false
    * if the dialog is closed from the window frame.
    */
   boolean mResult = false;
   private KeyStore ks = null;
   PrivateKeyAndCertChain privateKeyAndCertChain = null;
   JList certificateList = null;
   JTextArea textArea = null;
   
   String newline = "\n";
   Vector<String> aliasesList = null;
   
   public PKCSCertChainDialog(){}
   
   public PKCSCertChainDialog(Vector<String> labels,KeyStore keyStore)
   {
      this.setSize(new Dimension(400, 400));
      this.setBackground(SystemColor.control);

      this.setTitle("Select your USB Token Digital Certificate from below List");
      this.setResizable(true);
      this.ks = keyStore;
      this.aliasesList = labels;
      
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension dialogSize = getSize();
      
      // Centers the dialog using the size set above. For example, a 1920x1080 screen and a 400x400
      // dialog give (760, 340).
      int centerPosX = (screenSize.width - dialogSize.width) / 2;
      int centerPosY = (screenSize.height - dialogSize.height) / 2;
      setLocation(centerPosX, centerPosY);
      
      String signButtonCaption = "SELECT THE CERTIFICATE";
      JButton signButton = new JButton(signButtonCaption);
      signButton.addActionListener(new ActionListener() 
      {
         public void actionPerformed(ActionEvent e) 
         {
            // With nothing selected the dialog stays open and only records the message, so run()
            // keeps blocking.
            if (certificateList.getSelectedValue() != null) 
            {
               strAliasName = certificateList.getSelectedValue().toString();
               signButton_actionPerformed(strAliasName);
            } 
            else 
            {
               mResult = false;
               strErrorMsg = "Please select the certificate properly";
            }
         }
      });
      // Created once; the button handler overwrites its two fields on each successful press.
      this.privateKeyAndCertChain = new PrivateKeyAndCertChain();
      
      certificateList = new JList(labels);
      certificateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      
      ListSelectionModel listSelectionModel = certificateList.getSelectionModel();
      
      JScrollPane scroll = new JScrollPane(certificateList);
      
      getContentPane().add(scroll, BorderLayout.NORTH);
      getContentPane().add(signButton, BorderLayout.SOUTH);
      
      textArea = new JTextArea();
      textArea.setSize(400, 20);
      textArea.setEditable(true);
      JScrollPane sp = new JScrollPane(textArea);
      this.getContentPane().add(sp, BorderLayout.CENTER);
      
      ListSelectionListener selectionListener = new ListSelectionListener()
      {
         @Override
         public void valueChanged(ListSelectionEvent e)
         {
            // The cast holds because the listener is registered on the JList's own default
            // selection model. The anchor index is used directly as a position in aliasesList.
            DefaultListSelectionModel model = (DefaultListSelectionModel) e.getSource();
            int index = model.getAnchorSelectionIndex();
            String alias = aliasesList.get(index);
            
            textArea.setText("");
            // Caret moves to the end of the now-empty document so the appended lines follow in
            // order.
            textArea.setCaretPosition(textArea.getDocument().getLength());
            try
            {
               X509Certificate x509cert = (X509Certificate) ks.getCertificate(alias);
               textArea.append("Issued TO: " + x509cert.getSubjectDN().getName());
               textArea.append(newline);
               textArea.append("Issued By: " + x509cert.getIssuerDN().getName());
               textArea.append(newline);
               textArea.append("Valid From: " + x509cert.getNotBefore());
               textArea.append(newline);
               textArea.append("Valid TIll: " + x509cert.getNotAfter());
               textArea.append(newline);
               
               // checkValidity compares against the current time, so a certificate that is not yet
               // valid is also reported as "Expired".
               String isValid = "Valid";
               try
               {
                 x509cert.checkValidity();
               }
               catch (Exception ex)
               {
                  isValid = "Expired";
               }
               textArea.append("Validity Status: " + isValid);
               textArea.append(newline);
            }
            catch (KeyStoreException kse)
            {
               kse.printStackTrace();
               // The message is kept but the dialog stays usable; a later successful press does
               // not clear it.
               strErrorMsg = kse.getMessage();
            }
         }
      };
      
      listSelectionModel.addListSelectionListener(selectionListener);
      addWindowListener(new WindowAdapter()
      {
         @Override
         public void windowOpened(WindowEvent windowEvent)
         {
            // Selecting the first row fires the selection listener, so details appear as soon as
            // the dialog opens.
            certificateList.setSelectedIndex(0);
         }
      });
   }
   
   public PrivateKeyAndCertChain getPrivateKey()
   {
      return privateKeyAndCertChain;
   }
   
   public String getErrorMessage()
   {
      return this.strErrorMsg;
   }
   
   /**
    * Because the dialog is modal, setVisible(true) returns only after setVisible(false) is called
    * or the window is closed.
    */
   public boolean run()
   {
      try
      {
         setModal(true);
         setVisible(true);
      }
      catch (NullPointerException npe)
      {
      }
      catch (Exception e)
      {
      }
      return mResult;
   }
   
   private void signButton_actionPerformed(String strAliasName)
   {
      if (strAliasName != null)
      {
         try
         {
            // The key is read with a null password, and the cast assumes the alias holds a private
            // key entry.
            this.privateKeyAndCertChain.mCertificationChain = this.ks.getCertificateChain(strAliasName);
            this.privateKeyAndCertChain.mPrivateKey = (PrivateKey) this.ks.getKey(strAliasName, null);
            
            // Test signature to make sure the selected key is usable
            byte[] bytes = this.privateKeyAndCertChain.mPrivateKey.toString().getBytes();
            X509Certificate x509 = (X509Certificate)this.ks.getCertificate(strAliasName);
            // The algorithm name comes from the certificate's own key (EC keys sign with ECDSA), not
            // from the signature algorithm of its issuer.
            String keyAlgorithm = x509.getPublicKey().getAlgorithm();
            // For example, an RSA key gives "SHA256withRSA" and an EC key gives "SHA256withECDSA".
            // The signed bytes are only the key's toString text, and the signature is discarded;
            // only whether signing throws matters.
            signDocument( bytes, this.privateKeyAndCertChain.mPrivateKey, "SHA256with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm));
            setVisible(false);
         }
         catch (NoSuchAlgorithmException ge)
         {
            strErrorMsg = ge.getMessage();
         }
         catch (UnrecoverableKeyException ge)
         {
            strErrorMsg = ge.getMessage();
         }
         catch (KeyStoreException kse)
         {
            strErrorMsg = kse.getMessage();
         }
         catch(SignatureException se)
         {
            strErrorMsg = se.getMessage();
         }
         catch (GeneralSecurityException ge)
         {
            strErrorMsg = ge.getMessage();
         }
         catch (Exception e)
         {
            strErrorMsg = e.getMessage();
         }
      }
      // Reached after success and after every caught failure, so callers must use getErrorMessage
      // to tell them apart. That message is null on success unless an earlier attempt left one
      // behind.
      System.out.println("ERROR MESSAGE" + strErrorMsg);
      mResult = true;
      setVisible(false);
   }
   
   /**
    * getInstance throws if no provider supports the name, and initSign throws if the key does not
    * fit the algorithm. Both propagate to the caller's catch blocks.
    */
   private byte[] signDocument( byte[] aDocument, PrivateKey aPrivateKey, String algorithm) throws GeneralSecurityException
   {
      Signature signatureAlgorithm = Signature.getInstance(algorithm);
      signatureAlgorithm.initSign(aPrivateKey);
      signatureAlgorithm.update(aDocument);
      return signatureAlgorithm.sign();
   }

}
