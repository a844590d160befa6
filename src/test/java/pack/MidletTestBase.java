package pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.PushRegistryDelegate;
import org.microemu.microedition.io.PushRegistryImpl;

/**
 * Starts the MIDlet headless in MicroEmulator against the SMS server stand-in of stubs/, and drives
 * it through its screens.
 */
public abstract class MidletTestBase {

   protected static gms40 app;
   protected static String serverUrl;
   /** What the stand-in printed: its e-mails. */
   private static final List<String> serverOutput = new ArrayList<>();
   /** The time of the last push alarm asked for; MicroEmulator refuses it, as this does. */
   protected static long alarmTime;
   private static Process server;
   private static int phones = 100000;

   static {
      ImplFactory.register(PushRegistryDelegate.class, new PushRegistryImpl() {
         public long registerAlarm(String midlet, long time) throws ClassNotFoundException, ConnectionNotFoundException {
            alarmTime = time;
            return super.registerAlarm(midlet, time);
         }
      });
   }

   @BeforeClass
   public static void startServer() throws Exception {
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      server = new ProcessBuilder(java, "stubs/SmsServer.java", "0", "stubs/groups.txt").redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.ISO_8859_1));
      String first = out.readLine();
      serverUrl = "http://127.0.0.1:" + first.substring(first.lastIndexOf(' ') + 1) + "/msgserver/mCmd.aspx";
      Thread reader = new Thread(() -> {
         try {
            for (String line; (line = out.readLine()) != null;) {
               synchronized (serverOutput) {
                  serverOutput.add(line);
               }
            }
         } catch (Exception e) {
            // the server stopped
         }
      });
      reader.setDaemon(true);
      reader.start();
   }

   @AfterClass
   public static void stopServer() {
      server.destroy();
   }

   /** Waits until the stand-in has printed this line. */
   protected static void serverPrinted(String line) throws InterruptedException {
      waitUntil(() -> {
         synchronized (serverOutput) {
            return serverOutput.contains(line);
         }
      }, "the server did not print " + line);
   }

   /** A new emulator with empty memory record stores, and the MIDlet started in it. */
   protected static void startApp() {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "pack.gms40"});
      app = (gms40) MIDletBridge.getCurrentMIDlet();
   }

   /** Starts the MIDlet again in the same emulator, with the same record stores. */
   protected static void restartApp() {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      app = (gms40) MIDletBridge.getCurrentMIDlet();
   }

   /** A new phone number, registered from a new emulator that points at the stand-in; ends on the main menu. */
   protected static String registeredApp(String name) throws Exception {
      return registeredApp(name, String.valueOf(++phones));
   }

   protected static String registeredApp(String name, String phone) throws Exception {
      startApp();
      select(waitForTitle("SMS Messenger"), 0);
      waitForTitle("Register :");
      command("Settings");
      pointAtServer();
      fill(waitForTitle("Register :"), name, phone, name + "@example.org", "pw", "pw");
      command("Register");
      waitForTitle("Register status :");
      restartApp();
      waitForTitle("SMS Messenger");
      return phone;
   }

   /** From the settings list: SMS Server, both addresses at the stand-in, Apply Settings, Back and Back. */
   protected static void pointAtServer() throws Exception {
      pointAt(serverUrl);
   }

   /** A loopback port where no server listens. */
   protected static final String NO_SERVER = "http://127.0.0.1:1/";

   protected static void pointAt(String url) throws Exception {
      select(waitForTitle("Settings"), 0);
      fill(waitForTitle("Settings :"), url, url);
      command("Apply Settings");
      command("Back");
      waitForTitle("Settings");
      command("Back");
   }

   /** Saves the alarm time as now, as a phone with push alarms has saved it when the alarm starts the MIDlet. */
   protected static void alarmDueNow() throws Exception {
      Method save = gms40.class.getDeclaredMethod("saveSettings", long.class);
      save.setAccessible(true);
      save.invoke(app, System.currentTimeMillis());
   }

   /** Main menu > Settings > this setting, changed, Apply Settings, Back and Back: the main menu again. */
   protected static void applySetting(int setting, Consumer<Form> change) throws Exception {
      command("Settings");
      select(waitForTitle("Settings"), setting);
      change.accept((Form) waitForTitle("Settings :"));
      command("Apply Settings");
      command("Back");
      waitForTitle("Settings");
      command("Back");
      waitForTitle("SMS Messenger");
   }

   /** Main menu > Get SMS, Read, Back and Back: the main menu again, with the new messages stored. */
   protected static void getSmsAndRead() throws Exception {
      command("Get SMS");
      waitForTitle("Message");
      afterWorkers();
      command("Read");
      waitForTitle("Messages");
      command("Back");
      waitForTitle("Select view");
      command("Back");
      waitForTitle("SMS Messenger");
   }

   /** A request to the stand-in, as another phone would send it; each byte one char. */
   protected static String post(String request) throws Exception {
      HttpURLConnection c = (HttpURLConnection) new URL(serverUrl).openConnection();
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
         out.write(request.getBytes(StandardCharsets.ISO_8859_1));
      }
      return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
   }

   /** The MIDlet's current screen; null once the MIDlet has ended. */
   protected static Displayable current() {
      return MIDletBridge.getMIDletContext(app) == null ? null : Display.getDisplay(app).getCurrent();
   }

   protected static void waitUntil(BooleanSupplier condition, String what) throws InterruptedException {
      for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
         Thread.sleep(10);
      }
      assertTrue(what + "; current: " + (current() == null ? null : current().getTitle()), condition.getAsBoolean());
   }

   protected static Displayable waitFor(Predicate<Displayable> expected) throws InterruptedException {
      Displayable[] found = new Displayable[1];
      waitUntil(() -> (found[0] = current()) != null && expected.test(found[0]), "screen not reached");
      return found[0];
   }

   protected static Displayable waitForTitle(String title) throws InterruptedException {
      return waitFor(d -> title.equals(d.getTitle()));
   }

   /** Waits for an alert, checks its text and dismisses it as its OK would. */
   protected static void alert(String text) throws Exception {
      Alert alert = (Alert) waitFor(d -> d instanceof Alert);
      assertEquals(text, alert.getString());
      Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
      listener.setAccessible(true);
      javax.microedition.lcdui.CommandListener ok = (javax.microedition.lcdui.CommandListener) listener.invoke(alert);
      onEventThread(() -> ok.commandAction(Alert.DISMISS_COMMAND, alert));
      waitFor(d -> d != alert);
   }

   /** The current screen's command with this label, or null. */
   protected static Command findCommand(String label) throws Exception {
      Method commands = Displayable.class.getDeclaredMethod("getCommands");
      commands.setAccessible(true);
      for (Object c : (Vector<?>) commands.invoke(current())) {
         if (((Command) c).getLabel().equals(label)) {
            return (Command) c;
         }
      }
      return null;
   }

   protected static boolean hasCommand(String label) throws Exception {
      return findCommand(label) != null;
   }

   /** Gives the current screen's command with this label to the MIDlet. */
   protected static void command(String label) throws Exception {
      Displayable d = current();
      Command c = findCommand(label);
      if (c == null) {
         fail("no command " + label + " on " + d.getTitle());
      }
      onEventThread(() -> app.commandAction(c, d));
   }

   /**
    * Runs a key press on the emulator's event thread and waits for it: there the emulator also
    * changes screens and their command menus, which it does not guard against a second thread.
    */
   protected static void onEventThread(Runnable press) throws Exception {
      java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
      Display.getDisplay(app).callSerially(() -> {
         try {
            press.run();
            done.complete(null);
         } catch (Throwable t) {
            done.completeExceptionally(t);
         }
      });
      try {
         done.get(10, java.util.concurrent.TimeUnit.SECONDS);
      } catch (java.util.concurrent.ExecutionException e) {
         throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
      }
   }

   /** Selects an entry of a list, as the select key does. */
   protected static void select(Displayable list, int index) throws Exception {
      ((javax.microedition.lcdui.List) list).setSelectedIndex(index, true);
      onEventThread(() -> app.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list));
   }

   /** Presses an item, as the select key on it does: its default command goes to its listener. */
   protected static void press(Item item) throws Exception {
      Method select = Item.class.getDeclaredMethod("select");
      select.setAccessible(true);
      onEventThread(() -> {
         try {
            select.invoke(item);
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
         }
      });
   }

   /** A PNG image of that size, as a received attachment's bytes in a String, each byte one char. */
   protected static String png(int width, int height) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
      return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
   }

   /**
    * Waits until no thread of the MIDlet's is at work, such as the one that plays the ring tone after
    * new messages: it reads the shared command and pending action when it gets its turn, and would
    * take a next command's for its own.
    */
   protected static void afterWorkers() throws Exception {
      // the ring tone's thread may first wait a while for the audio devices to be looked up, and a
      // thread just started shows no frames yet: none is seen at work for 100 ms running
      int idle = 0;
      for (int i = 0; i < 3000 && idle < 10; i++) {
         idle = workers().isEmpty() ? idle + 1 : 0;
         Thread.sleep(10);
      }
      assertEquals("the MIDlet's threads at work", "", workers());
   }

   private static String workers() {
      StringBuilder s = new StringBuilder();
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
         for (StackTraceElement frame : stack) {
            if (frame.getClassName().equals("pack.gms40") && frame.getMethodName().equals("run")) {
               s.append(java.util.Arrays.toString(stack)).append('\n');
               break;
            }
         }
      }
      return s.toString();
   }

   /** A private int field, such as the image canvas's offsets. */
   protected static int intField(Object o, String name) throws Exception {
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.getInt(o);
   }

   /** Fills the text fields of a form in their order. */
   protected static void fill(Displayable form, String... values) {
      int v = 0;
      for (int i = 0; i < ((Form) form).size() && v < values.length; i++) {
         if (((Form) form).get(i) instanceof TextField) {
            ((TextField) ((Form) form).get(i)).setString(values[v++]);
         }
      }
   }

   /** The texts of a form's string items, joined; none for another screen. */
   protected static String text(Displayable form) {
      StringBuilder s = new StringBuilder();
      for (int i = 0; form instanceof Form && i < ((Form) form).size(); i++) {
         Item item = ((Form) form).get(i);
         if (item instanceof StringItem) {
            s.append(((StringItem) item).getText());
         }
      }
      return s.toString();
   }
}
