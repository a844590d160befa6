/*
 * Drives the app's Settings, SEND Settings and Help screens through the MidletTestBase helpers,
 * checking what the screens show and what survives a restart or reaches the server. Every test
 * begins from a registered user. open and choose assume the Settings list is current and that the
 * opened form keeps its control as item 0.
 */
package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Settings, SEND Settings and Help. */
public class SettingsTest extends MidletTestBase {

   /**
    * The caller must already be on the Settings list; the wait for "Settings :" keeps later steps
    * from acting on the list.
    */
   private static void open(int setting) throws Exception {
      select(waitForTitle("Settings"), setting);
      waitForTitle("Settings :");
   }

   private static void choose(int index) {
      ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(index, true);
   }

   @Test
   public void appliedSettingsAreReadBackAtTheNextStart() throws Exception {
      registeredApp("Gus");
      command("Settings");
      List settings = (List) waitForTitle("Settings");
      assertEquals(7, settings.size());
      assertEquals("Security", settings.getString(6));
      open(1);
      fill(current(), "9");
      // Detail describes the value just typed into setting 1. Back returns to the same form, which
      // is why "Settings :" is awaited again before applying.
      command("Detail");
      assertEquals("Normal \u2013 every 5th minute from 7:30-00:30, then every hour", text(waitForTitle("Detail")));
      command("Back");
      waitForTitle("Settings :");
      command("Apply Settings");
      command("Back");
      open(2);
      choose(1);
      command("Apply Settings");
      command("Back");
      open(3);
      assertEquals(4, ((ChoiceGroup) ((Form) current()).get(0)).size());
      choose(2);
      command("Apply Settings");
      command("Back");
      open(5);
      fill(current(), "60");
      command("Apply Settings");
      command("Back");
      open(6);
      choose(1);
      command("Apply Settings");

      restartApp();
      waitForTitle("SMS Messenger");
      command("Settings");
      open(1);
      assertEquals("9", ((TextField) ((Form) current()).get(0)).getString());
      command("Back");
      // Indexed by setting number, so entries 0 and 1 are unused. Settings 2, 3 and 6 must read
      // back the choices applied before the restart, 1, 2 and 1. Setting 4 was never touched and
      // must still show index 0. Setting 5 is a text field and is checked against "60" instead.
      int[] expected = {0, 0, 1, 2, 0, 0, 1};
      for (int setting = 2; setting <= 6; setting++) {
         open(setting);
         Object item = ((Form) current()).get(0);
         if (item instanceof ChoiceGroup) {
            assertEquals(expected[setting], ((ChoiceGroup) item).getSelectedIndex());
         } else {
            assertEquals("60", ((TextField) item).getString());
         }
         command("Back");
      }
   }

   @Test
   public void sendSettingsSendsTheTargetDeviceAndTheListKeepsWorking() throws Exception {
      String phone = registeredApp("Hal");
      command("Settings");
      open(2);
      choose(1);
      command("Apply Settings");
      command("Back");
      waitForTitle("Settings");
      // The message posted below is printed as an e-mail to Hal's address rather than queued,
      // which proves the applied choice reached the server.
      command("SEND Settings");
      alert("Setting send successfully");
      open(1);
      assertTrue(hasCommand("Detail"));

      post("|Register|Ida|900002|pw|ida@example.org|");
      post("|Message|900002|pw|" + phone + "||By mail|Read this at your desk|NoNotif|||");
      serverPrinted("To: Hal@example.org");
      serverPrinted("Read this at your desk");

      command("Back");
      pointAt(NO_SERVER);
      waitForTitle("SMS Messenger");
      command("Settings");
      waitForTitle("Settings");
      command("SEND Settings");
      alert("SMS Server is not available. Try later");
      open(1);
   }

   @Test
   public void helpShowsTheTextOfATopic() throws Exception {
      registeredApp("Ike");
      command("Help");
      List topics = (List) waitForTitle("Help Topics");
      assertEquals(9, topics.size());
      assertEquals("Scheduler", topics.getString(4));
      select(topics, 4);
      // The list entry and the text array share index 4, so the topic order and SmsTexts.helpTexts
      // must line up.
      assertEquals(SmsTexts.helpTexts[4], text(waitForTitle("Help")));
      command("Back");
      waitForTitle("Help Topics");
   }
}
