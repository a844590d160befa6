/*
 * Walks the app from a first start with no user through licence, registration, personal data,
 * memory and exit, and checks the record stores, the timer and the server afterwards. The server
 * is reached directly only through post and serverPrinted. pointAt(NO_SERVER) and pointAtServer
 * switch the app between an unreachable and a working server to force failures. restartApp is used
 * wherever a result only shows at the next start.
 */
package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Timer;

import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start, License, Register, Personal Data, Memory and Exit. */
public class StartTest extends MidletTestBase {

   @Test
   public void newUserSeesNewUserAndLicenseAndTheTemplatesAreSeededOnce() throws Exception {
      startApp();
      List list = (List) waitForTitle("SMS Messenger");
      assertEquals(2, list.size());
      assertEquals(" New user ", list.getString(0));
      assertEquals(" License", list.getString(1));
      // The second start must not seed the templates again, so the store still holds ten records.
      restartApp();
      waitForTitle("SMS Messenger");
      assertEquals(10, RecordStore.openRecordStore("templates", false).getNumRecords());
   }

   @Test
   public void licenseShowsTheConditions() throws Exception {
      startApp();
      select(waitForTitle("SMS Messenger"), 1);
      assertTrue(text(waitForTitle(" License")).startsWith("License conditions"));
      command("Back");
      waitForTitle("SMS Messenger");
   }

   @Test
   public void registerRefusesMistakesThenStoresTheUser() throws Exception {
      startApp();
      select(waitForTitle("SMS Messenger"), 0);
      // The form fields are name, phone, e-mail, password and repeated password. Here the phone is
      // left empty.
      fill(waitForTitle("Register :"), "Ann", "", "ann@example.org", "pw", "pw");
      command("Register");
      alert("Please fill all fields");
      fill(waitForTitle("Register :"), "Ann", "123123", "ann@example.org", "pw", "other");
      command("Register");
      alert("Password are not the same");
      command("Settings");
      // With the server unreachable, registration must fail with the not-completed text, and Back
      // must leave the form usable for the retry.
      pointAt(NO_SERVER);
      fill(waitForTitle("Register :"), "Ann", "123123", "ann@example.org", "pw", "pw");
      command("Register");
      assertEquals("Your registration was not successfully completed!!! Try Again", text(waitForTitle("Register status :")));
      command("Back");
      waitForTitle("Register :");
      command("Settings");
      pointAtServer();
      fill(waitForTitle("Register :"), "Ann", "123123", "ann@example.org", "pw", "pw");
      command("Register");
      assertEquals("Registration successful. Restart application please.", text(waitForTitle("Register status :")));
      // The server now holds phone 123123 with password pw. Registering it again with "other" is
      // refused, because a registered phone accepts only its own password.
      assertTrue(post("|Register|Ann|123123|other|a@b|").contains("already registered"));
      restartApp();
      List menu = (List) waitForTitle("SMS Messenger");
      assertEquals(" Gallery\n   (Images)", menu.getString(2));
      for (String label : new String[] {"Open", "Get SMS", "Personal Data", "Settings", "Commands", "Help", "Memory"}) {
         assertTrue(label, hasCommand(label));
      }
      assertNotNull(gms40.getTimer(app));
   }

   @Test
   public void unreadMessagesAreAnnouncedAtStart() throws Exception {
      String phone = registeredApp("Bob");
      post("|Register|Eve|900001|pw|eve@example.org|");
      // With the leading "|" dropped, this splits into eleven fields, the count the server
      // requires. The file name is empty, so no attachment is read. NoNotif means no delivery
      // report is created.
      post("|Message|900001|pw|" + phone + "||Hello|Are you there?|NoNotif|||");
      command("Get SMS");
      waitForTitle("Message");
      restartApp();
      alert(" You have unread messages in inbox !");
      waitForTitle("SMS Messenger");
   }

   @Test
   public void personalDataSendsANewEmailForTheOwnPhone() throws Exception {
      String phone = registeredApp("Cid");
      command("Personal Data");
      fill(waitForTitle("Register :"), "Cid", phone, "cid@new.org", "pw", "pw");
      command("SEND");
      assertEquals("Registration successful. Restart application please.", text(waitForTitle("Register status :")));
      // Switches this user's device on the server to Email directly. The message below is then
      // printed, and its To line shows whether the new address arrived.
      post("|Settings|" + phone + "|pw|Email|");
      post("|Register|Gus|900002|pw|gus@example.org|");
      post("|Message|900002|pw|" + phone + "||Hi|New address|NoNotif|||");
      serverPrinted("To: cid@new.org");
   }

   @Test
   public void aResumeAfterAPauseKeepsTheMenusTheTimerAndTheStores() throws Exception {
      String phone = registeredApp("Ned");
      Timer timer = gms40.getTimer(app);
      // Pause and start run on the event thread in that order. The checked
      // MIDletStateChangeException is wrapped because the lambda cannot throw it.
      onEventThread(() -> {
         app.pauseApp();
         try {
            app.startApp();
         } catch (MIDletStateChangeException e) {
            throw new IllegalStateException(e);
         }
      });
      assertEquals(3, ((List) waitForTitle("SMS Messenger")).size());
      assertSame(timer, gms40.getTimer(app));
      post("|Register|Ola|900003|pw|ola@example.org|");
      post("|Message|900003|pw|" + phone + "||Hi|Still here|NoNotif|||");
      getSmsAndRead();
      assertEquals(1, RecordStore.openRecordStore("messages", false).getNumRecords());
      command("Settings");
      assertEquals(7, ((List) waitForTitle("Settings")).size());
   }

   @Test
   public void memoryShowsTheFigures() throws Exception {
      registeredApp("Dan");
      command("Memory");
      assertTrue(text(waitFor(d -> text(d).startsWith("Max "))).matches("Max \\d+\nStart \\d+\nNow \\d+\nUse -?\\d+"));
      command("Back");
      waitForTitle("SMS Messenger");
   }

   @Test
   public void exitAsksForTheAlarmAfterTheSchedulerMinutesAndAnAlarmStartChecksMessages() throws Exception {
      registeredApp("Fay");
      // The alarm check below expects seven minutes, so the later "2.5" must leave 7 in force.
      applySetting(1, form -> fill(form, "7"));
      applySetting(1, form -> fill(form, "2.5"));
      select(waitForTitle("SMS Messenger"), 0);
      waitForTitle("Write Message");
      command("Next");
      waitForTitle("Recipient");
      long before = System.currentTimeMillis();
      command("Exit");
      // Seven minutes is 420000 ms. The alarm must fall 420000 to 424999 ms after the click,
      // allowing five seconds for Exit to run.
      assertTrue(alarmTime - before >= 7 * 60000 && alarmTime - before < 7 * 60000 + 5000);
      assertNull(current());

      // a phone with push alarms saved the alarm's time, and starts the MIDlet at that time
      restartApp();
      waitForTitle("SMS Messenger");
      // With the saved alarm time now due, the next start must end the MIDlet by itself, which
      // waitUntil polls for.
      alarmDueNow();
      restartApp();
      waitUntil(() -> current() == null, "the MIDlet did not end");
   }
}
