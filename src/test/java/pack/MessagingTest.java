/*
 * Exercises writing, sending and reading messages in the MIDlet through its screens, with other
 * phones simulated by requests posted straight to the SMS server. The helpers other, write, inbox
 * and leaveWriting start from known screens and end on the ones the tests expect next. Each test
 * begins with a freshly registered app, puts messages on the server, and then checks the app's
 * screens, its record stores "messages" and "files", and the server's replies. Some tests call
 * CycleTask.run or restart the MIDlet to trigger the fetching that a timer or an alarm would
 * otherwise do.
 */
package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Write and send, Templates, Group recipient, new messages, Read, Commands and Send to Email. */
public class MessagingTest extends MidletTestBase {

   /**
    * Counter for the other phones' numbers; the first one handed out is 900101.
    */
   private static int others = 900100;

   /** Another phone, registered at the stand-in by its own requests. */
   private static String other(String name) throws Exception {
      String phone = String.valueOf(++others);
      // Registers by the server's own Register request, so no second emulator is needed for the
      // other phone.
      post("|Register|" + name + "|" + phone + "|pw|" + name + "@example.org|");
      return phone;
   }

   /** From the main menu: Write message with this text, then Next to the recipient form. */
   private static Form write(String text) throws Exception {
      // Entry 0 of the main menu is Write message.
      select(waitForTitle("SMS Messenger"), 0);
      ((TextBox) waitForTitle("Write Message")).setString(text);
      command("Next");
      return (Form) waitForTitle("Recipient");
   }

   @Test
   public void writeAndSendShowsTheStatusAndKeepsTheMessageInSent() throws Exception {
      // With the password setting untouched, entry 1 of the main menu leads straight to Select
      // view, with no password screen.
      registeredApp("Ann");
      String to = other("Jo");
      Form recipient = write("See you at 8");
      command("SEND");
      // Sending with no recipient gives only an alert.
      alert("No recipient selected.");
      // The text fields in order are number, group and subject; the empty group field leaves the
      // number as the only recipient.
      fill(recipient, to, "", "Dinner");
      command("SEND");
      alert("Message sent to Jo (" + to + ")");
      // The server's reply for the recipient carries the subject followed by the text.
      assertTrue(post("|IsNewMessage|" + to + "|pw").contains("|Dinner|See you at 8|"));
      select(waitForTitle("SMS Messenger"), 1);
      // Entry 1 of Select view lists sent messages, with the newest first and ending in its text.
      select(waitForTitle("Select view"), 1);
      assertTrue(((List) waitForTitle("Messages")).getString(0).endsWith(": See you at 8"));

      command("Back");
      waitForTitle("Select view");
      command("Back");
      waitForTitle("SMS Messenger");
      // Setting 0 holds both server addresses; with both unusable, sending fails with the alert
      // below.
      applySetting(0, form -> fill(form, "nowhere", "nowhere"));
      write("Again");
      command("SEND");
      alert("Wrong server settings, please check it out !!!");
   }

   @Test
   public void templatesAreInsertedDeletedAndSaved() throws Exception {
      registeredApp("Bea");
      select(waitForTitle("SMS Messenger"), 0);
      TextBox text = (TextBox) waitForTitle("Write Message");
      command("Open Templates");
      List templates = (List) waitForTitle("Templates");
      // A new app starts with ten templates.
      assertEquals(10, templates.size());
      String second = templates.getString(1);
      select(templates, 1);
      waitForTitle("Write Message");
      // Choosing a template replaces the message text with it.
      assertEquals(second, text.getString());
      command("Open Templates");
      waitForTitle("Templates");
      templates.setSelectedIndex(2, true);
      command("Insert");
      waitForTitle("Write Message");
      // Insert also leaves the text equal to the chosen template, not appended to the old one.
      assertEquals(templates.getString(2), text.getString());
      command("Open Templates");
      waitForTitle("Templates");
      String first = templates.getString(0);
      templates.setSelectedIndex(0, true);
      command("Delete");
      // Delete removes the row at once and keeps the Templates list shown.
      assertEquals(9, templates.size());
      assertNotEquals(first, templates.getString(0));
      command("Back");
      waitForTitle("Write Message");
      text.setString("Call me");
      command("Save as Temp.");
      alert("String save as template");
      command("Open Templates");
      waitForTitle("Templates");
      // Save as Temp. adds the current text, bringing the count back to ten.
      assertEquals(10, templates.size());
   }

   @Test
   public void aGroupLoadedFromTheServerIsOpenedAndInsertedAsRecipient() throws Exception {
      // A fixed owner number is used, since the group loaded from the server lists members 222222
      // and 333333, which are registered next.
      registeredApp("Owner", "111111");
      post("|Register|Two|222222|pw|two@example.org|");
      post("|Register|Three|333333|pw|three@example.org|");
      command("Commands");
      waitForTitle("Commands :");
      command("Execute");
      waitForTitle("Commands :");
      ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(1, true);
      command("Execute");
      alert("Groups were loaded");
      write("Meeting at 10");
      command("Add group");
      List groups = (List) waitForTitle("Groups");
      assertEquals(2, groups.size());
      // The two groups come in no fixed order, so Friends is found by its label.
      int friends = groups.getString(0).startsWith("Friends") ? 0 : 1;
      groups.setSelectedIndex(friends, true);
      command("Open");
      assertEquals("Name: Friends\nMembers: 222222,333333", text(waitForTitle("Group")));
      command("Back");
      waitForTitle("Groups");
      command("Insert");
      Form recipient = (Form) waitForTitle("Recipient");
      // Insert puts the group's name into the recipient form's second text field.
      assertEquals("Friends", ((TextField) recipient.get(1)).getString());
      command("SEND");
      // A group recipient sends to every member, and the status names each one.
      alert("Message sent to Two (222222), Three (333333)");
      assertTrue(post("|IsNewMessage|333333|pw").contains("|Meeting at 10|"));
   }

   @Test
   public void newMessagesComeByGetSmsByTheTimerAndAtAnAlarmStart() throws Exception {
      String phone = registeredApp("Cy");
      String from = other("Kim");
      String image = png(60, 30);
      // Three messages: one that asks for a delivery report, one with a PNG attachment, and one
      // whose subject starts with @ and shows as a flash message.
      post("|Message|" + from + "|pw|" + phone + "||Hi|First|Notif|||");
      post("|Message|" + from + "|pw|" + phone + "||Photo|Second|NoNotif|cat.png|" + image.length() + "|" + image);
      post("|Message|" + from + "|pw|" + phone + "||@Now|Flash text|NoNotif|||");
      command("Get SMS");
      assertTrue(text(waitForTitle("Flash message")).contains("From: Kim\nFlash text\n"));
      // The flash message is stored as well, so all three make records.
      assertEquals(3, RecordStore.openRecordStore("messages", false).getNumRecords());
      RecordStore files = RecordStore.openRecordStore("files", false);
      assertEquals(1, files.getNumRecords());
      byte[] record = files.getRecord(files.enumerateRecords(null, null, false).nextRecordId());
      // Only the attachment goes to the files store, and its record ends with the image's bytes,
      // read back one char per byte.
      assertEquals(image, new String(record, record.length - image.length(), image.length(), "ISO-8859-1"));
      // The message sent with Notif makes the app send a delivery report back to its sender.
      assertTrue(post("|IsNewMessage|" + from + "|pw").contains("|Delivery report|Your message was delivered to Cy"));
      command("Back");
      waitForTitle("Message");
      command("Back");

      post("|Message|" + from + "|pw|" + phone + "||Later|Third|NoNotif|||");
      // Runs one timer cycle directly; it fetches the waiting message and announces one new
      // message.
      new CycleTask(app).run();
      assertEquals("1 New message(s)! \nFrom: Kim,", text(waitForTitle("Message")).trim());
      command("Read");
      // The inbox now holds the three earlier messages and this one.
      assertEquals(4, ((List) waitForTitle("Messages")).size());

      // With the saved alarm time set to now, the restart behaves as an alarm start and fetches at
      // once, without Get SMS.
      alarmDueNow();
      post("|Message|" + from + "|pw|" + phone + "||Wake|Fourth|NoNotif|||");
      restartApp();
      assertEquals("1 New message(s)! \nFrom: Kim,", text(waitFor(d -> text(d).contains("New message(s)!"))).trim());
   }

   /** Main menu > Read message > password > Inbox. */
   private static List inbox(String password) throws Exception {
      select(waitForTitle("SMS Messenger"), 1);
      fill(waitForTitle("Enter Password"), password);
      command("Next");
      select(waitForTitle("Select view"), 0);
      return (List) waitForTitle("Messages");
   }

   /** Recipient form > Back > Back: the main menu; gives the text of the message on the way. */
   private static String leaveWriting() throws Exception {
      command("Back");
      String text = ((TextBox) waitForTitle("Write Message")).getString();
      command("Back");
      return text;
   }

   @Test
   public void readAsksThePasswordThenOpensRepliesForwardsAndDeletes() throws Exception {
      String phone = registeredApp("Dee");
      String from = other("Kim");
      post("|Message|" + from + "|pw|" + phone + "||S1|Alpha|NoNotif|||");
      post("|Message|" + from + "|pw|" + phone + "||S2|Beta|NoNotif|||");
      // Setting 6, choice 1, makes Read ask for the password.
      applySetting(6, form -> ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true));
      command("Get SMS");
      waitForTitle("Message");
      restartApp();
      // The fetched messages were never opened, so the restart warns of unread ones.
      alert(" You have unread messages in inbox !");

      select(waitForTitle("SMS Messenger"), 1);
      fill(waitForTitle("Enter Password"), "wrong");
      command("Next");
      alert(" Wrong Password");
      command("Back");
      List inbox = inbox("pw");
      assertEquals(2, inbox.size());
      // The two rows come in no fixed order; the one for Alpha is opened.
      select(inbox, inbox.getString(0).equals("Kim: Alpha") ? 0 : 1);
      assertEquals("Alpha", text(waitForTitle("Message")));
      // Opening Alpha marks it read, so only Beta stays unread.
      assertEquals(1, unread());
      command("Delete");
      waitFor(d -> d == inbox && inbox.size() == 1);
      assertEquals("Kim: Beta", inbox.getString(0));
      command("Open details");
      // Details show the sender's number and then the name.
      assertTrue(text(waitForTitle("Message")).startsWith("From: " + from + "\nName: Kim\n"));
      command("Reply");
      assertEquals("", ((TextBox) waitForTitle("Write Message")).getString());
      command("Next");
      Form recipient = (Form) waitForTitle("Recipient");
      // Reply starts with empty text and prefills the sender's number and subject.
      assertEquals(from, ((TextField) recipient.get(0)).getString());
      assertEquals("S2", ((TextField) recipient.get(2)).getString());
      leaveWriting();
      inbox("pw");
      command("Forward");
      waitForTitle("Recipient");
      // Forward opens the recipient form directly and carries Beta's text.
      assertEquals("Beta", leaveWriting());
      inbox("pw");
      command("Back");
      waitForTitle("Select view");
      command("Delete all messages");
      assertEquals(0, RecordStore.openRecordStore("messages", false).getNumRecords());
   }

   @Test
   public void commandsSaveTheLastReplyAgainAndDeleteTheUserData() throws Exception {
      String phone = registeredApp("Eli");
      post("|Message|" + other("Lu") + "|pw|" + phone + "||Hi|Once|NoNotif|||");
      getSmsAndRead();
      command("Commands");
      ChoiceGroup commands = (ChoiceGroup) ((Form) waitForTitle("Commands :")).get(0);
      // Choice 2 of the Commands form stores the last message again, which makes a second record.
      commands.setSelectedIndex(2, true);
      command("Execute");
      assertEquals(2, RecordStore.openRecordStore("messages", false).getNumRecords());
      commands.setSelectedIndex(1, true);
      command("Execute");
      // With no groups on the server for this user, loading them gives this alert.
      alert(" No Groups Loaded");
      command("Commands");
      waitForTitle("Commands :");
      // Choice 0 deletes the user data; after the next cycle the store holds a single record, and
      // a restart offers registration again.
      commands.setSelectedIndex(0, true);
      command("Execute");
      post("|Message|" + other("Mo") + "|pw|" + phone + "||Hi|After|NoNotif|||");
      new CycleTask(app).run();
      afterWorkers();
      assertEquals(1, RecordStore.openRecordStore("messages", false).getNumRecords());
      restartApp();
      assertEquals(" New user ", ((List) waitForTitle("SMS Messenger")).getString(0));
   }

   @Test
   public void anImageThatCannotBeSavedIsSentToEmail() throws Exception {
      String phone = registeredApp("Flo");
      String image = png(20, 20);
      post("|Message|" + other("Max") + "|pw|" + phone + "||Pic|Look|NoNotif|dog.png|" + image.length() + "|" + image);
      // With the files store closed here, the received image cannot be saved, and the app shows a
      // Warning screen with the message text instead.
      RecordStore.openRecordStore("files", false).closeRecordStore();
      command("Get SMS");
      assertTrue(text(waitFor(d -> text(d).startsWith("Warning !!!"))).contains("Look"));
      afterWorkers();
      java.lang.reflect.Field server = gms40.class.getDeclaredField("serverUrl");
      java.lang.reflect.Field backup = gms40.class.getDeclaredField("backupServerUrl");
      server.setAccessible(true);
      backup.setAccessible(true);
      // Both server addresses are pointed at a port with no listener, so Send to Email reports the
      // server as unavailable.
      server.set(app, NO_SERVER);
      backup.set(app, NO_SERVER);
      command("Send to Email");
      alert("SMS Server is not available. Try later");
      server.set(app, serverUrl);
      backup.set(app, serverUrl);
      command("Send to Email");
      alert("Message was send to Email");
      serverPrinted("To: Flo@example.org");
      // Once the addresses are restored, the server prints the e-mail it was asked to send, with
      // the user's address and the attachment.
      serverPrinted("Attachment: dog.png (" + image.length() + " bytes)");
   }

   /**
    * Counts the records whose second UTF field is "iz"; the test above uses this as the number of
    * unread messages.
    */
   private static int unread() throws Exception {
      RecordStore messages = RecordStore.openRecordStore("messages", false);
      int count = 0;
      // Record ids start at 1; ids freed by a delete throw InvalidRecordIDException and are
      // skipped.
      for (int id = 1; id < messages.getNextRecordID(); id++) {
         try {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(messages.getRecord(id)));
            in.readUTF();
            count += in.readUTF().equals("iz") ? 1 : 0;
         } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
            // not there
         }
      }
      return count;
   }
}
