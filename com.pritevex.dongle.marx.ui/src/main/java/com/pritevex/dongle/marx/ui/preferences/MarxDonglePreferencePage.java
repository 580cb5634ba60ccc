/*
 * Builds a preference page that shows the dongle image, then device details and one license row
 * per partition. Rows appear only when the native driver loads and at least one device is
 * attached. createContents starts CryptoBox and reads device properties through CryptoBox and
 * Developer. It then walks the partitions through Partition to get each plugin name and expiration
 * date. init must run before createContents, because it sets the image descriptor that
 * createContents draws. Images and fonts created here are freed by dispose listeners tied to their
 * widgets.
 */
package com.pritevex.dongle.marx.ui.preferences;

import com.pritevex.dongle.marx.api.CryptoBox;
import com.pritevex.dongle.marx.ui.Activator;
import com.pritevex.dongle.marx.ui.Developer;
import com.pritevex.dongle.marx.ui.Partition;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.chemclipse.logging.core.Logger;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MarxDonglePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

  private static final Logger logger = Logger.getLogger(MarxDonglePreferencePage.class);
  private ImageDescriptor imageDescriptor;
  /**
   * Shared by validUntil for every partition row. It prints the day number, the full month name
   * and a four-digit year.
   */
  private SimpleDateFormat formatter = new SimpleDateFormat("d MMMMM yyyy");

  public MarxDonglePreferencePage() {

    super(FLAT);
    setTitle("USB device based digital rights management.");
    setDescription("");
  }

  @Override
  public void init(IWorkbench workbench) {

    setPreferenceStore(Activator.getDefault().getPreferenceStore());
    imageDescriptor = ImageDescriptor.createFromURL(getClass().getResource("/images/cbu.png"));
  }

  @Override
  protected Control createContents(Composite parent) {

    Image image = imageDescriptor.createImage();
    // Ties the image to the parent's lifetime, so it is disposed when the page's composite goes
    // away rather than kept after the page closes.
    parent.addDisposeListener(event -> image.dispose());
    Label labelImage = new Label(parent, SWT.CENTER);
    labelImage.setImage(image);
    // If the native library cannot be linked, the page keeps only the image and shows an error
    // message instead of failing.
    try {
      CryptoBox.startup();
    } catch(UnsatisfiedLinkError e) {
      setErrorMessage("Failed to initialize MARX drivers.");
      logger.error(e);
      return parent;
    }
    if(CryptoBox.getNumberDevices() == 0) {
      Label info = new Label(parent, SWT.NONE);
      info.setText("No MARX CRYPTO-BOX\u00ae detected.");
    } else {
      createKeyValueLabels(parent, "Type: ", CryptoBox.getType());
      createKeyValueLabels(parent, "Model: ", CryptoBox.getModel());
      createKeyValueLabels(parent, "Firmware: ", CryptoBox.getFirmwareVersion());
      createKeyValueLabels(parent, "Serial Number: ", CryptoBox.getSerialNumber());
      createKeyValueLabels(parent, "Developer: ", Developer.getName());
      createKeyValueLabels(parent, "Label: ", CryptoBox.getLabel());
      // Integer division drops the remainder, so 2048 shows as "2 Kb" and 1500 as "1 Kb".
      createKeyValueLabels(parent, "RAM: ", CryptoBox.getSizeRAM() / 1024 + " Kb");
      createKeyValueLabels(parent, "Last Error: ", CryptoBox.getLastErrorMessage());
      // getPartitionNumber takes one-based positions, hence i + 1. Each partition opens and closes
      // its own session inside getExpirationDate.
      for(int i = 0; i < CryptoBox.getNumberPartitions(); i++) {
        int partitionNumber = CryptoBox.getPartitionNumber(i + 1);
        Date expires = Partition.getExpirationDate(partitionNumber);
        createKeyValueLabels(parent, Partition.getPluginName(partitionNumber) + " license", validUntil(expires));
      }
    }
    return parent;
  }

  @Override
  public void createFieldEditors() {

  }

  private void createKeyValueLabels(Composite parent, String description, String prefilled) {

    // Defaults the value text to the system black color.
    createKeyValueLabels(parent, description, prefilled, Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
  }

  private void createKeyValueLabels(Composite parent, String description, String prefilled, Color textcolor) {

    // Each key/value pair gets its own non-wrapping horizontal row, so the bold key and plain
    // value stay side by side.
    Composite detailsComposite = new Composite(parent, SWT.NONE);
    RowLayout rowLayout = new RowLayout();
    rowLayout.wrap = false;
    rowLayout.pack = true;
    rowLayout.justify = false;
    rowLayout.type = SWT.HORIZONTAL;
    detailsComposite.setLayout(rowLayout);
    Label label = new Label(detailsComposite, SWT.NONE);
    FontDescriptor boldDescriptor = FontDescriptor.createFrom(label.getFont()).setStyle(SWT.BOLD);
    // A new bold font is derived per key label and disposed with that label, since SWT fonts hold
    // system resources.
    Font font = boldDescriptor.createFont(label.getDisplay());
    label.addDisposeListener(event -> font.dispose());
    label.setFont(font);
    label.setText(description);
    label = new Label(detailsComposite, SWT.NONE);
    label.setText(prefilled);
    label.setForeground(textcolor);
  }

  private String validUntil(Date expires) {

    // A null date means no valid license was read.
    if(expires == null) {
      return "invalid";
    }
    // A timestamp of Long.MAX_VALUE is treated as having no expiry.
    if(expires.getTime() == Long.MAX_VALUE) {
      return "unlimited";
    }
    return "valid until " + formatter.format(expires);
  }
}
