/*
 * Drives the MIDlet's image gallery through its screens in a headless emulator. phoneWithImages
 * registers a second phone at the SMS server and sends PNG attachments to the app's phone,
 * fetching each one so the app saves it in its Inbox gallery. One test attaches a saved image from
 * the recipient form and checks that the server delivers the image's bytes. The other lists,
 * opens, renames into a new gallery and deletes images.
 */
package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Attach an image, and the Gallery. */
public class GalleryTest extends MidletTestBase {

   /**
    * Counter for sender numbers; it is incremented before each use, so the first sender is 900201.
    */
   private static int others = 900200;

   /** A registered phone that has received these images, from another phone; ends on the main menu. */
   private static String phoneWithImages(String... images) throws Exception {
      String phone = registeredApp("Gil");
      String from = String.valueOf(++others);
      post("|Register|Pat|" + from + "|pw|pat@example.org|");
      for (int i = 0; i < images.length; i++) {
         // one reply each: images saved in the same millisecond get the same file id
         post("|Message|" + from + "|pw|" + phone + "||Pic|Look|NoNotif|img" + i + ".png|" + images[i].length() + "|" + images[i]);
         getSmsAndRead();
      }
      // Gives the sender's number, not the app's, so a test can write back to that phone.
      return from;
   }

   @Test
   public void anAttachedImageShowsOnTheFormAndGoesWithTheMessage() throws Exception {
      String image = png(60, 30);
      String to = phoneWithImages(image);
      select(waitForTitle("SMS Messenger"), 0);
      ((TextBox) waitForTitle("Write Message")).setString("My cat");
      command("Next");
      Form recipient = (Form) waitForTitle("Recipient");
      // Pressing the recipient form's fourth item opens the gallery chooser used to attach an
      // image.
      press(recipient.get(3));
      List galleries = (List) waitForTitle("Gallery");
      assertEquals("Inbox ( 1 image )", galleries.getString(0));
      select(galleries, 0);
      select(waitForTitle("Sub Gallery"), 0);
      waitFor(d -> d instanceof ImagePanCanvas);
      command("Insert");
      waitForTitle("Recipient");
      // The attached image shows as the form's last item; the 60-pixel-wide PNG appears 40 wide.
      assertEquals(40, ((ImageItem) recipient.get(recipient.size() - 1)).getImage().getWidth());
      fill(recipient, to);
      command("SEND");
      alert("Message sent to Pat (" + to + ")");
      // The server holds the message for the sender with the original file name, length and full
      // bytes, not the 40-wide preview.
      assertTrue(post("|IsNewMessage|" + to + "|pw").contains("|My cat|img0.png|" + image.length() + "|" + image));
   }

   @Test
   public void galleryOpensEditsAndDeletesImages() throws Exception {
      phoneWithImages(png(60, 30), png(20, 20));
      // Entry 2 of the main menu opens the Gallery without writing a message.
      select(waitForTitle("SMS Messenger"), 2);
      List galleries = (List) waitForTitle("Gallery");
      assertEquals("Inbox ( 2 images )", galleries.getString(0));
      command("Open");
      List images = (List) waitForTitle("Sub Gallery");
      assertEquals(2, images.size());
      // Both images are in one gallery and their row order is not fixed, so the row holding the
      // 20x20 img1.png is found by name.
      int small = images.getString(0).startsWith("img1.png") ? 0 : 1;
      assertEquals(20, images.getImage(small).getWidth());
      assertEquals(40, images.getImage(1 - small).getWidth());
      images.setSelectedIndex(1, true);
      command("Open image");
      ImagePanCanvas canvas = (ImagePanCanvas) waitFor(d -> d instanceof ImagePanCanvas);
      // Row 1 is the small image when small is 1, so the canvas holds the full width, 20 or 60.
      assertEquals(small == 1 ? 20 : 60, intField(canvas, "imageWidth"));
      command("Back");
      waitFor(d -> d == images && images.size() == 2);
      // The canvas's private scroller thread must end once the image is closed; it is read by
      // reflection and polled.
      java.lang.reflect.Field scroller = ImagePanCanvas.class.getDeclaredField("scroller");
      scroller.setAccessible(true);
      waitUntil(() -> {
         try {
            return !((Thread) scroller.get(canvas)).isAlive();
         } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
         }
      }, "the closed image's key repeater still runs");

      command("Edit");
      Form edit = (Form) waitForTitle("Edit Properies :");
      // A blank file name with gallery Pets must be refused with the alert below.
      fill(edit, "", "Pets");
      command("Save");
      alert(" Please fill all fields");
      // Renaming to tom.png in gallery Pets moves the file out of Inbox, which then shows one
      // image.
      fill(edit, "tom.png", "Pets");
      command("Save");
      command("Back");
      waitFor(d -> d == images && images.size() == 1);
      command("Back");
      waitFor(d -> d == galleries && galleries.size() == 2);
      // The new gallery is listed first.
      assertEquals("Pets ( 1 image )", galleries.getString(0));
      assertEquals("Inbox ( 1 image )", galleries.getString(1));

      select(galleries, 0);
      assertTrue(((List) waitFor(d -> d == images && images.size() == 1)).getString(0).startsWith("tom.png"));
      // Deleting the only file in Pets leaves the gallery list with Inbox alone.
      command("Delete File");
      waitForTitle("Gallery");
      assertEquals(1, galleries.size());
   }
}
