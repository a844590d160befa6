/*
 * Checks the rules the MIDlet's jobs depend on, mostly by calling its classes directly rather than
 * going through its screens. RecordStoreHelper filters records by a case-insensitive prefix of one
 * field and sorts them in descending order, and the message views group by sender and by subject
 * in the same order. The scheduler's interval and skip flag are read for each profile at chosen
 * local hours, set by changing the default time zone. ImagePanCanvas is checked to keep its
 * offsets within the image's edges whether panned by keys or by dragging.
 */
package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordEnumeration;

import org.junit.Test;

/** The rules the jobs rest on: record filter and order, grouping, the scheduler, image panning. */
public class RulesTest extends MidletTestBase {

   /**
    * Writes each field with writeUTF, so every field is a two-byte length followed by its bytes.
    */
   private static ByteArrayOutputStream record(String... fields) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (String field : fields) {
         out.writeUTF(field);
      }
      return bytes;
   }

   @Test
   public void recordsMatchByCaseInsensitivePrefixAndSortDescending() throws Exception {
      startApp();
      RecordStoreHelper store = new RecordStoreHelper();
      store.openStore("rules");
      store.addRecord(record("b", "Anna"));
      store.addRecord(record("c", "anton"));
      store.addRecord(record("a", "ANNE"));
      store.addRecord(record("d", "Bob"));
      // A record with no field 1 cannot match the filter.
      store.addRecord(record("e"));
      // The filter looks at the second field and the sort at the first.
      store.filterField = 1;
      store.sortField = 0;
      store.setFilter("An");
      RecordEnumeration found = store.enumerateRecords();
      // The prefix "An" matches Anna, anton and ANNE regardless of case, but not Bob.
      assertEquals(3, found.numRecords());
      StringBuilder order = new StringBuilder();
      while (found.hasNextElement()) {
         // Byte 2 is the first char of field 0, right after its two-byte length.
         order.append((char) found.nextRecord()[2]);
      }
      // Sorted in descending order: c, b, a.
      assertEquals("cba", order.toString());
   }

   @Test
   public void messagesGroupBySenderAndBySubjectWithTheirCounts() throws Exception {
      String phone = registeredApp("Gia");
      post("|Register|Kim|900301|pw|kim@example.org|");
      post("|Register|Lee|900302|pw|lee@example.org|");
      post("|Message|900301|pw|" + phone + "||S1|One|NoNotif|||");
      post("|Message|900302|pw|" + phone + "||S1|Two|NoNotif|||");
      post("|Message|900301|pw|" + phone + "||S2|Three|NoNotif|||");
      // Lee's second message has an empty subject; in the subject view below, only S1 and S2 are
      // listed.
      post("|Message|900302|pw|" + phone + "|||Four|NoNotif|||");
      getSmsAndRead();
      restartApp();
      alert(" You have unread messages in inbox !");
      select(waitForTitle("SMS Messenger"), 1);
      List view = (List) waitForTitle("Select view");
      // Entry 2 of Select view groups messages by sender; the group list offers no Reply or Open
      // details.
      select(view, 2);
      List groups = (List) waitForTitle("Messages");
      assertFalse(hasCommand("Reply") || hasCommand("Open details"));
      // Senders are listed in descending order, so Lee comes before Kim.
      assertEquals("Lee (2 messages)", groups.getString(0));
      assertEquals("Kim (2 messages)", groups.getString(1));
      assertEquals(2, groups.size());
      command("Open");
      String lee = text(waitForTitle("Message"));
      // Opening a group shows only that sender's messages.
      assertTrue(lee.startsWith("From: Lee\n") && lee.contains("Two") && lee.contains("Four") && !lee.contains("One"));
      command("Back");
      waitFor(d -> d == groups);
      command("Back");
      // Entry 3 groups by subject and reuses the same list, in descending order, S2 before S1.
      select(waitFor(d -> d == view), 3);
      waitFor(d -> d == groups);
      assertEquals("S2 (1 message)", groups.getString(0));
      assertEquals("S1 (2 messages)", groups.getString(1));
      assertEquals(2, groups.size());
   }

   /** Settings > Scheduler: this profile, applied. */
   private static void profile(int index) throws Exception {
      // Settings entry 1 is the scheduler; the profile is the choice in its third item.
      applySetting(1, form -> ((ChoiceGroup) form.get(2)).setSelectedIndex(index, true));
   }

   /** The time to the next check and whether it is skipped, at this hour of the day. */
   private static String interval(int hour) {
      TimeZone saved = TimeZone.getDefault();
      long now = System.currentTimeMillis();
      // The current UTC hour, from the epoch millis.
      int utcHour = (int) (now / 3600000 % 24);
      // This offset makes the local hour equal to hour; for example, hour 3 at 14:00 UTC gives -11
      // hours.
      TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "test"));
      try {
         return gms40.getInterval(app) + (gms40.isSkipSchedule(app) ? " skip" : "");
      } finally {
         // Restores the zone so later tests see the real hour.
         TimeZone.setDefault(saved);
      }
   }

   @Test
   public void theSchedulerProfileAndTheHourSetTheNextCheck() throws Exception {
      String phone = registeredApp("Hub");
      // The default profile waits an hour at 3 a.m. and five minutes at noon.
      assertEquals("3600000", interval(3));
      assertEquals("300000", interval(12));
      profile(1);
      // Profile 1 skips the check at 3 a.m.
      assertEquals("300000 skip", interval(3));
      assertEquals("180000", interval(12));
      profile(4);
      assertEquals("180000", interval(3));
      profile(5);
      assertEquals("300000", interval(3));
      profile(6);
      assertEquals("300000 skip", interval(12));
      post("|Register|Ron|900303|pw|ron@example.org|");
      post("|Message|900303|pw|" + phone + "||S|Waiting|NoNotif|||");
      // After one cycle at the real hour under profile 6, the message is still waiting at the
      // server, so it was not fetched.
      new CycleTask(app).run();
      assertTrue(post("|IsNewMessage|" + phone + "|pw").contains("|Waiting|"));
   }

   @Test
   public void anImagePansByKeysAndByDragWithinItsEdges() throws Exception {
      startApp();
      ImagePanCanvas canvas = new ImagePanCanvas(Image.createImage(400, 400));
      // For an image larger than the canvas, the offsets range from these negative minimums up to
      // 0.
      int minX = canvas.getWidth() - 400;
      int minY = canvas.getHeight() - 400;
      int x = intField(canvas, "offsetX");
      // The image starts centred.
      assertEquals(minX / 2, x);
      canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
      canvas.keyRepeated(canvas.getKeyCode(Canvas.RIGHT));
      // Each press or repeat of RIGHT moves the image 1 pixel left.
      assertEquals(x - 2, intField(canvas, "offsetX"));
      canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
      // UP moves it 1 pixel down.
      assertEquals(minY / 2 + 1, intField(canvas, "offsetY"));
      canvas.pointerPressed(100, 100);
      // A drag of -1000, +900 from the press point goes past both edges and is clamped to minX and
      // 0.
      canvas.pointerDragged(-900, 1000);
      assertEquals(minX, intField(canvas, "offsetX"));
      assertEquals(0, intField(canvas, "offsetY"));
      canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
      canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
      // Keys pushing further past the edges leave the offsets there.
      assertEquals(minX, intField(canvas, "offsetX"));
      assertEquals(0, intField(canvas, "offsetY"));
      canvas.pointerDragged(-890, 990);
      // The next drag moves by 10 from the last drag point and applies that to the clamped offset,
      // so it moves 10 right and 10 up.
      assertEquals(minX + 10, intField(canvas, "offsetX"));
      assertFalse(intField(canvas, "offsetY") > 0);

      // an image smaller than the canvas stays centred, as the keys keep it
      ImagePanCanvas small = new ImagePanCanvas(Image.createImage(20, 20));
      // A drag on an image smaller than the canvas leaves it centred.
      small.pointerPressed(50, 50);
      small.pointerDragged(40, 60);
      assertEquals((small.getWidth() - 20) / 2, intField(small, "offsetX"));
      assertEquals((small.getHeight() - 20) / 2, intField(small, "offsetY"));
   }
}
