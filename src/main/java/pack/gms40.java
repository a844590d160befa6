/*
 * A MIDlet that registers a user with an HTTP message server, sends and polls text messages with
 * optional image attachments, and keeps messages, images, groups, templates, user data and
 * settings in record stores shown through LCDUI lists and forms. commandAction handles every
 * command, records it in lastCommand and hands network or slow work to run() on a new thread,
 * which picks its job from lastCommand, runPending and pendingAction. screenState names the
 * current screen and decides what navigate() opens for a selection. Store queries first set
 * filterField, sortField and setFilter on a store helper, then enumerate. Replies are read field
 * by field through extractField, which leaves the unread tail in remainder.
 */
package pack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;

public class gms40 extends MIDlet implements CommandListener, ItemCommandListener, Runnable {
   private Display display = null;

   /**
    * Top-level menu. For a user without a stored registration it offers New user and License under
    * screenState 18; otherwise Write, Read and Gallery under screenState 1, and navigate() maps
    * indexes 0 to 2 to those three entries.
    */
   private static List mainList;
   /**
    * Shared by every message view: the flat inbox and sent lists and the by-sender and by-subject
    * groupings. Each is rebuilt from scratch by loadMessages, which also swaps the command set, so
    * leaving one view for another needs setInboxCommands to remove the commands of the view shown
    * before.
    */
   private List inboxList;
   /**
    * Read menu filled in startApp with Inbox, Sent, group by sender and group by subject in that
    * order; navigate case 2 and the deleteAllCommand branch rely on these indexes 0 to 3.
    */
   private List viewList;
   /**
    * One entry per gallery name with its image count, built by loadGallery(8) in the form "name (
    * n images )"; navigate case 9 cuts the name off before " (".
    */
   private List galleryList;
   /**
    * Images of one gallery, one row per file record; recordIds holds the file id of each row in
    * the same order, so recordIds[selectedIndex] names the selected file.
    */
   private List subGalleryList;
   /**
    * Each entry is "name\nmembers" as built by loadGroupList; the group name is read back as the
    * text before the first newline and the members as the text after the last one.
    */
   private List groupsList;
   private List templatesList;
   private List helpTopicsList;
   private List settingsList;

   /**
    * Created in startApp only for a registered user, with a single CycleTask scheduled after
    * computeInterval() milliseconds; the accessor getTimer exposes it by MIDlet.
    */
   private Timer timer;

   // Forms
   private Form registerForm;
   /**
    * The command most recently handled by commandAction. run() compares it by object to choose its
    * work, so it must be stored before a worker thread starts; null, together with pendingAction
    * 0, makes run() poll for new messages.
    */
   private Command lastCommand;
   private Form nextForm;

   // create the items (fields and group) we want to add to the registration Form
   private TextField nameField, phoneField, passwordField, confirmPasswordField, emailField,
   loginPasswordField, smsServerField, backupServerField, checkIntervalField;
   private ChoiceGroup targetDeviceGroup, ringToneGroup, deliveryReportGroup, securityGroup,
   nightSmsGroup, profileGroup;
   private TextField thumbWidthField;
   /**
    * Message body of up to 300 characters; also the target when a template is inserted and when
    * reply or forward prefill a message through loadMessages(3) or loadMessages(2).
    */
   private TextBox messageTextBox;
   /**
    * Holds the number, group and subject fields and the Attach Image button; an attached thumbnail
    * is appended after them as the last item, which is why the insert branch and run() remove it
    * with delete(size() - 1).
    */
   private Form recipientForm, registerStatusForm, messagesForm;

   /**
    * messageForm is static so that the static setMessageCommands can add or remove its forward,
    * reply and delete commands.
    */
   private static Form messageForm, flashForm;
   /**
    * resultForm serves as the start-up splash with the loading gauge, as the store-full warning
    * after a poll and as the memory report; startApp tests it for null to tell a first start from
    * a resume after pauseApp.
    */
   private Form communicationForm, statusForm, settingsForm, detailForm, groupForm,
   editPropertiesForm, commandsForm, resultForm, helpForm, openingForm;
   private ChoiceGroup basicCommandsGroup, newsGroup;
   /**
    * loadingGauge runs from 0 to 8 and startApp advances it one step per start-up stage; the other
    * two are indefinite spinners on the wait screens shown while a worker thread runs.
    */
   private Gauge loadingGauge, communicationGauge, openingGauge;
   private Form enterPasswordForm, licenseForm;
   private TextField toField, toGroupField, subjectField, fileNameField, galleryField;

   // Commands for RegisterForm and main menu MIDlet
   private static final Command registerCommand = new Command("Register", Command.BACK, 1);
   /**
    * commandAction and run() compare against these exact Command objects rather than their labels,
    * so each Back, Next, Open and Insert variant is a separate object and leads to its own branch;
    * the type argument only decides where a device places the command in its menus.
    */
   private static final Command sendRegistrationCommand = new Command("SEND", Command.OK, 1);
   private static final Command sendMessageCommand = new Command("SEND", Command.BACK, 1);
   private static final Command getSmsCommand = new Command("Get SMS", Command.BACK, 1);
   private static final Command sendSettingsCommand = new Command("SEND Settings", Command.OK, 2);
   private static final Command applySettingsCommand = new Command("Apply Settings", Command.OK, 1);
   private static final Command settingsCommand = new Command("Settings", Command.BACK, 2);
   private static final Command executeCommand = new Command("Execute", Command.OK, 1);
   private static final Command commandsCommand = new Command("Commands", Command.BACK, 3);
   private static final Command helpCommand = new Command("Help", Command.BACK, 4);
   private static final Command nextToRecipientCommand = new Command("Next", Command.BACK, 1);
   private static final Command nextToMessagesCommand = new Command("Next", Command.SCREEN, 1);
   private static final Command nextToAltFormCommand = new Command("Next", Command.SCREEN, 1);
   private static final Command openDetailsCommand = new Command("Open details", Command.OK, 2);
   private static final Command forwardCommand = new Command("Forward", Command.OK, 4);
   private static final Command replyCommand = new Command("Reply", Command.OK, 3);
   private static final Command deleteMessageCommand = new Command("Delete", Command.OK, 5);
   private static final Command openCommand = new Command("Open", Command.OK, 1);
   private static final Command openItemCommand = new Command("Open", Command.OK, 1);
   private static final Command openGalleryCommand = new Command("Open", Command.OK, 1);
   private static final Command openImageCommand = new Command("Open image", Command.OK, 1);
   private static final Command nextToPasswordCommand = new Command("Next", Command.OK, 1);
   private static final Command openGroupCommand = new Command("Open", Command.SCREEN, 1);
   private static final Command insertImageCommand = new Command("Insert", Command.SCREEN, 1);
   private static final Command addGroupCommand = new Command("Add group", Command.OK, 2);
   private static final Command insertGroupCommand = new Command("Insert", Command.BACK, 1);
   private static final Command viewGroupCommand = new Command("Open", Command.SCREEN, 2);
   private static final Command insertTemplateCommand = new Command("Insert", Command.BACK, 1);
   private static final Command sendEmailCommand = new Command("Send to Email", Command.OK, 1);
   private static final Command personalDataCommand = new Command("Personal Data", Command.BACK, 1);
   private static final Command playCommand = new Command("Play", Command.BACK, 1);
   private static final Command exitCommand = new Command("Exit", Command.EXIT, 4);
   private static final Command backToRegisterCommand = new Command("Back", Command.OK, 1);
   private static final Command backToFlashCommand = new Command("Back", Command.BACK, 1);
   private static final Command backFromLicenseCommand = new Command("Back", Command.BACK, 1);
   private static final Command backCommand = new Command("Back", Command.BACK, 1);
   private static final Command backToMainCommand = new Command("Back", Command.OK, 1);
   private static final Command backToMessagesCommand = new Command("Back", Command.BACK, 1);
   private static final Command  backToSettingsCommand = new Command("Back", Command.BACK, 1);
   private static final Command  backFromSettingsCommand = new Command("Back", Command.OK, 2);
   private static final Command  deleteAllCommand = new Command("Delete all messages", Command.OK, 2);
   private static final Command  openTemplatesCommand = new Command("Open Templates", Command.OK, 2);
   private static final Command  saveTemplateCommand = new Command("Save as Temp.", Command.OK, 3);
   private static final Command backToWriteCommand = new Command("Back", Command.OK, 1);
   private static final Command deleteTemplateCommand = new Command("Delete", Command.OK, 1);
   private static final Command detailCommand = new Command("Detail", Command.OK, 1);
   private static final Command backFromDetailCommand = new Command("Back", Command.OK, 1);
   // Commands for Gallery
   private static final Command deleteFileCommand = new Command("Delete File", Command.OK, 3);
   private static final Command editFileCommand = new Command("Edit", Command.OK, 2);
   private static final Command saveFileCommand = new Command("Save", Command.BACK, 1);
   // Commands for Status form
   private static final Command backToStatusCommand = new Command("Back", Command.OK, 5);
   // Commands for Message Form
   private static final Command backFromMessageCommand = new Command("Back", Command.BACK, 1);
   private static final Command readCommand = new Command("Read", Command.BACK, 1);
   private static final Command backToInboxCommand = new Command("Back", Command.BACK, 1);
   private static final Command backFromGroupCommand = new Command("Back", Command.BACK, 1);
   private static final Command backToGalleryCommand = new Command("Back", Command.BACK, 1);
   private static final Command backFromImageCommand = new Command("Back", Command.BACK, 1);
   private static final Command memoryCommand = new Command("Memory", Command.OK, 1);
   private static final Command insertPictureCommand = new Command("Insert Picture", Command.SCREEN, 3);

   /**
    * Each helper wraps one record store opened by name in startApp: usernfo, messages, files,
    * settings, groups and templates. A query assigns the helper's filterField and sortField and
    * calls setFilter before enumerateRecords, and the assigned fields stay as set until the next
    * query changes them.
    */
   private RecordStoreHelper userInfoStore = new RecordStoreHelper();
   /**
    * Message records hold nine UTF fields: message id, type ("o" sent, "i" read incoming, "iz"
    * unread incoming), number, name, sending group, time, subject, text and attachment flag ("y"
    * or "n"); field indexes used in filters count from 0 in this order.
    */
   private RecordStoreHelper messageStore  = new RecordStoreHelper();
   /**
    * File records hold file id, message id, gallery and file name as UTF strings, then an int
    * length and the raw image bytes, as written by saveFile and read by loadGallery.
    */
   private RecordStoreHelper fileStore  = new RecordStoreHelper();
   /**
    * Holds a single record in the layout written by saveSettings, because saveSettings deletes and
    * recreates the store before adding it.
    */
   private RecordStoreHelper settingsStore  = new RecordStoreHelper();
   /**
    * Group records hold two UTF strings, name and members, as sent by the server; template records
    * in the next store hold one UTF string, the template text.
    */
   private RecordStoreHelper groupStore = new RecordStoreHelper();
   private RecordStoreHelper templateStore  = new RecordStoreHelper();

   /**
    * Kept in a field so the wav player created in playMelody case 3 stays referenced while it
    * plays.
    */
   private Player player;
   /**
    * Unread tail of the last string handed to extractField, starting at the delimiter that ended
    * the extracted field. extractField empties it first, so it is "" when the tag or the closing
    * delimiter is missing; parseResponse and the reply loops read it between calls, so one parse
    * must end before the next begins.
    */
   private String remainder;
   /**
    * Record key per list row: message ids for the flat inbox and sent lists, file ids for the
    * image list. Filled in list order by loadMessages or loadGallery, so recordIds[selectedIndex]
    * names the selected row until the next load replaces the array.
    */
   private String[] recordIds;
   /**
    * userId, userPassword and userPhone come from the stored registration; phone and password go
    * into every request. serverReply keeps the raw text of the last completed reply, which
    * processPendingMessages parses again. senderNames collects "name," for each received message
    * of a batch.
    */
   private String lastResult,userId,userPassword,userPhone,
   sentMessageId,serverReply,currentFileName,
   senderNames;
   /**
    * Image bytes chosen in the gallery by loadGallery(10) or (12); sendMessage posts them after
    * the text when attachmentPending is set, and the save branch of the edit form writes them back
    * unchanged.
    */
   private byte[] attachmentBytes;
   /**
    * attachmentName and attachmentLengthText become the last two fields of a sent message;
    * editRecordId and editSenderName are the file id and message id of the file in the edit form;
    * emailPayload is the SendEmail request built during a poll.
    */
   private String attachmentName, attachmentLengthText,  editRecordId, editSenderName, emailPayload;
   /**
    * Messages counted in the current batch, shown as "n New message(s)!"; reset only when a poll
    * starts with receivedBatch false.
    */
   private int  newMessageCount;
   private Font largeFont, smallFont;
   /**
    * checkIntervalText is the custom check interval in whole minutes kept as text; it is
    * multiplied by interval to get milliseconds.
    */
   private String  serverUrl, backupServerUrl, checkIntervalText;
   /**
    * Selected indexes of the settings choice groups, saved as text by saveSettings: nightSetting
    * for Night SMS, profileIndex for the schedule profile, feedbackIndex for the target device,
    * melodyIndex for the ring tone, deliveryIndex for delivery reports.
    */
   private int nightSetting, profileIndex, feedbackIndex, melodyIndex, deliveryIndex;
   private String thumbWidthText;
   private int securityIndex;
   /**
    * Message id of the message open in messageForm, set by loadMessages cases 0 and 5; forward,
    * reply and delete use it when galleryMode is 0 or 5, that is, when the command comes from the
    * open message.
    */
   private String currentRecordId;

   /**
    * registered is set by loadUserInfo, parseOk by parseResponse types 3 and 4, alarmDue by
    * loadSettings, recordsFound by each load method, connected by httpPost after a full reply.
    * runPending makes run() play a tone, unsavedMessage marks an image that did not fit the store,
    * newMessageFlag alternates the row icon per message, receivedBatch keeps poll results together
    * until a back command, markReadPending notes that messageForm carries forward, reply and
    * delete.
    */
   private boolean registered,parseOk,alarmDue,recordsFound,attachmentPending,connected,
   flashReceived,runPending,unsavedMessage,newMessageFlag,
   receivedBatch,markReadPending;
   /**
    * pendingAction is a job code run() executes and then resets to 0: 1 load the selected message,
    * 2 inbox, 3 sent, 4 by sender, 5 by subject, 9 license. galleryMode is navigate's third
    * argument and the pageType used for loading that message: 0 open, 5 open with details, 2
    * forward, 3 reply; showInbox and showSent set it to 1.
    */
   private int  pendingAction,galleryMode,selectedIndex;
   /**
    * skipSchedule is set by computeInterval when the profile forbids polling at the current hour;
    * detailCommandsShown tracks the Detail command on the settings form; melodyPending makes run()
    * play the tone selected on screen instead of the saved one.
    */
   private boolean skipSchedule, detailCommandsShown, melodyPending;
   private int thumbWidth;
   /**
    * Milliseconds per minute, multiplying checkIntervalText: "5" gives 5 × 60000 = 300000 ms.
    */
   public long interval = 60000;
   /**
    * Class name handed to PushRegistry.registerAlarm so the alarm launches this MIDlet.
    */
   public String midletClassName = this.getClass().getName();

   // current screen, decides what navigate() opens
   private int screenState;
   /**
    * Created anew by loadGallery(10) for each opened image and given the back and insert commands
    * there.
    */
   private ImagePanCanvas imageCanvas;
   /**
    * Loaded by index in startApp; list rows refer to fixed indexes, and settingsList row i uses
    * icons[16 + i].
    */
   public Image icons[] = new Image[24];
   /**
    * One image per record of the last loadGallery call, in the same order as recordIds: a
    * thumbnail for decoded images, icons[8] otherwise.
    */
   public Image galleryImages[];
   /**
    * freeMemoryStart is sampled once after a garbage collection in the constructor; showMemory
    * subtracts a later sample from it.
    */
   public long freeMemoryStart,freeMemoryEnd,memoryUsed,totalMemory;


   /**
    * Builds every form, list, text field and choice group once, before any store is open; startApp
    * adds the commands and list entries that depend on stored data. Fields showing saved settings
    * stay empty here and are filled by showSettingsItem when a settings page opens.
    */
   public gms40() {
      System.gc();
      freeMemoryStart = Runtime.getRuntime().freeMemory();
      System.out.println("starting memory " + freeMemoryStart);
      totalMemory = Runtime.getRuntime().totalMemory();
      System.out.println("Total memory " + totalMemory);
      smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
      largeFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_LARGE);
      display = Display.getDisplay(this);
      // initialize control variables
      runPending = false;
      attachmentPending = false;
      unsavedMessage = false;
      attachmentBytes = null;
      attachmentName = "";
      attachmentLengthText = "";

      System.out.println("Pred register form ");
      System.out.println("Midlet midletClassName "+midletClassName);

      registerForm = new Form("Register :");
      nameField = new TextField("Enter your name", null, 40, TextField.ANY);
      registerForm.append(nameField);
      phoneField = new TextField("Phone number", null, 40, TextField.PHONENUMBER);
      registerForm.append(phoneField);
      emailField = new TextField("E-mail", null, 80, TextField.EMAILADDR);
      registerForm.append(emailField);
      passwordField = new TextField("Password", null, 20, TextField.PASSWORD);
      registerForm.append(passwordField);
      confirmPasswordField = new TextField("Confirm Password", null, 20, TextField.PASSWORD);
      registerForm.append(confirmPasswordField);

      // Register and Settings suit a first-time user; for a registered user startApp swaps them
      // for SEND and Back so this form edits the personal data instead.
      registerForm.addCommand(registerCommand);
      registerForm.addCommand(settingsCommand);
      registerForm.setCommandListener(this);

      registerStatusForm = new Form("Register status :");
      registerStatusForm.addCommand(exitCommand);
      registerStatusForm.addCommand(backToRegisterCommand);
      registerStatusForm.setCommandListener(this);

      System.out.println("Pred Server ");

      licenseForm = new Form(" License");
      licenseForm.addCommand(backFromLicenseCommand);
      licenseForm.setCommandListener(this);

      // Shown from the main menu when securityIndex is 1 (Password); the next command compares the
      // entry with the password read by loadUserInfo.
      enterPasswordForm = new Form("Enter Password");
      loginPasswordField = new TextField("Password", null, 20, TextField.PASSWORD);
      enterPasswordForm.append(loginPasswordField);
      enterPasswordForm.addCommand(backCommand);
      enterPasswordForm.addCommand(nextToPasswordCommand);
      enterPasswordForm.setCommandListener(this);

      settingsForm = new Form("Settings :");

      smsServerField = new TextField("SMS Server", null, 300, TextField.ANY);
      backupServerField = new TextField("Back Up server", null, 300, TextField.ANY);
      // The field accepts decimal input, but storeSettingsItem keeps the entry only when
      // Long.parseLong accepts it, so a value with a decimal point leaves the former interval in
      // place.
      checkIntervalField = new TextField("Check for SMS every:", null, 40, TextField.DECIMAL);
      nightSmsGroup = new ChoiceGroup("Night SMS:", Choice.EXCLUSIVE);
      nightSmsGroup.append("Yes", null);
      nightSmsGroup.append("No", null);
      profileGroup = new ChoiceGroup("Select profile:", Choice.EXCLUSIVE);
      // The order of these seven entries is the profileIndex that computeInterval switches on: 0
      // normal, 1 to 3 work phone windows, 4 fanatic, 5 custom, 6 manual.
      profileGroup.append("Normal " +
      "\u2013 every 5th minute from 7:30-00:30, " +
      "then every hour", null);
      profileGroup.append("Work phone " +
      "\u2013 every 3rd minute from 7:00-16:00, " +
      "then manually", null);
      profileGroup.append("Work phone " +
      "\u2013 every 3rd minute from 8:00-17:00 " +
      "then manually", null);
      profileGroup.append("Work phone " +
      "\u2013 every 3rd minute 9:00-18:00 " +
      "then manually", null);
      profileGroup.append("Fanatic " +
      "\u2013 every 3rd minute whole day", null);
      profileGroup.append("Custom settings", null);
      profileGroup.append("Manually", null);

      // Index 0 sends "Phone" and index 1 "Email" as the feedback value in sendSettings.
      targetDeviceGroup = new ChoiceGroup("SMS target device", Choice.EXCLUSIVE);
      targetDeviceGroup.append("Phone", null);
      targetDeviceGroup.append("Email", null);
      // Indexes 0 to 3 match the cases of playMelody; selecting Play on the item reaches
      // commandAction(Command, Item), which plays the tone selected here without saving it.
      ringToneGroup = new ChoiceGroup("Ring tone", Choice.EXCLUSIVE);
      ringToneGroup.append("Basic tone", null);
      ringToneGroup.append("Melody 1", null);
      ringToneGroup.append("Melody 2", null);
      ringToneGroup.append("004.wav", null);
      ringToneGroup.setDefaultCommand(playCommand);
      ringToneGroup.setItemCommandListener(this);

      // deliveryIndex 0 (Yes) makes sendMessage request "Notif", any other index "NoNotif".
      deliveryReportGroup = new ChoiceGroup("Delivery reports", Choice.EXCLUSIVE);
      deliveryReportGroup.append("Yes", null);
      deliveryReportGroup.append("No", null);
      thumbWidthField = new TextField("Image Thumbnail width", thumbWidthText, 4, TextField.DECIMAL);
      securityGroup = new ChoiceGroup("Security", Choice.EXCLUSIVE);
      securityGroup.append("No Security", null);
      securityGroup.append("Password", null);

      settingsForm.setCommandListener(this);

      commandsForm = new Form("Commands :");

      // The executeCommand branch and run() act on the selected index: 0 deletes user data and
      // messages, 1 reloads groups from the server on a worker thread, 2 saves the messages of the
      // last reply again.
      basicCommandsGroup = new ChoiceGroup("Basic Commands", Choice.EXCLUSIVE);
      basicCommandsGroup.append("Delete user data", null);
      basicCommandsGroup.append("Load groups", null);
      basicCommandsGroup.append("Save last message", null);

      newsGroup = new ChoiceGroup("Subscribe to news:",Choice.MULTIPLE);
      newsGroup.append("Planet SMS", null);

      commandsForm.append(basicCommandsGroup);
      commandsForm.append(newsGroup);

      commandsForm.setCommandListener(this);

      // Commands for Message Text box
      messageTextBox = new TextBox("Write Message", null, 300, TextField.ANY);
      messageTextBox.addCommand(nextToRecipientCommand);
      messageTextBox.addCommand(backToMainCommand);
      messageTextBox.addCommand(openTemplatesCommand);
      messageTextBox.addCommand(saveTemplateCommand);
      messageTextBox.setCommandListener(this);

      recipientForm = new Form("Recipient");
      toField = new TextField("To:*", null, 40, TextField.PHONENUMBER);
      recipientForm.append(toField);
      toGroupField = new TextField("To:[group]", null, 40, TextField.ANY);
      recipientForm.append(toGroupField);
      subjectField = new TextField("Subject:", null, 40, TextField.ANY);
      recipientForm.append(subjectField);
      recipientForm.addCommand(sendMessageCommand);
      recipientForm.addCommand(exitCommand);
      recipientForm.addCommand(backToWriteCommand);
      recipientForm.addCommand(addGroupCommand);
      // A button item whose default command goes to commandAction(Command, Item), which opens the
      // gallery so an image can be attached.
      StringItem attachItem = new StringItem("Attach Image", null, Item.BUTTON);
      attachItem.setDefaultCommand(insertPictureCommand);
      attachItem.setItemCommandListener(this);
      recipientForm.append(attachItem);
      recipientForm.setCommandListener(this);

      messagesForm = new Form("Messages");
      messagesForm.addCommand(backToMessagesCommand);
      messagesForm.setCommandListener(this);

      //Help Form
      helpForm = new Form("Help");
      helpForm.addCommand(backToMessagesCommand);
      helpForm.setCommandListener(this);

      detailForm = new Form("Detail");
      detailForm.addCommand(backFromDetailCommand);
      detailForm.setCommandListener(this);

      // Wait screen while a worker thread talks to the server; it has no commands, so it stays
      // until the worker shows another screen.
      communicationForm = new Form("Comunication :");
      communicationForm.append(" \n");
      communicationForm.append(" Please wait !");
      communicationGauge =  new Gauge(null,false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING);
      communicationForm.append(" \n");
      communicationForm.append(communicationGauge);

      // Wait screen while a list or message is prepared; like the communication form it has no
      // commands.
      openingForm = new Form("Opening :");
      openingForm.append(" \n");
      openingForm.append(" Please wait !");
      openingGauge =  new Gauge(null,false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING);
      openingForm.append(openingGauge);

      messageForm = new Form("Message");
      messageForm.addCommand(backFromMessageCommand);
      messageForm.setCommandListener(this);

      flashForm = new Form("Flash message");
      flashForm.addCommand(backToFlashCommand);
      flashForm.setCommandListener(this);

      // Commands for Group form
      groupForm = new Form("Group");
      groupForm.addCommand(backFromGroupCommand);
      groupForm.setCommandListener(this);

      statusForm = new Form("Status");
      statusForm.addCommand(exitCommand);
      statusForm.addCommand(backToStatusCommand);
      statusForm.setCommandListener(this);

      //Creating Main List Form
      mainList = null;
      // Entries and commands are added in startApp once the user store shows whether the user is
      // registered.
      mainList = new List ("SMS Messenger", List.IMPLICIT);
      viewList = null;
      viewList = new List ("Select view", List.IMPLICIT);
      viewList.addCommand(backCommand);
      inboxList = null;
      inboxList = new List ("Messages", List.IMPLICIT);
      inboxList.setCommandListener(this);

      helpTopicsList = null;
      helpTopicsList = new List ("Help Topics", List.IMPLICIT);
      helpTopicsList.addCommand(backCommand);
      helpTopicsList.addCommand(openItemCommand);
      helpTopicsList.setCommandListener(this);

      settingsList = null;
      settingsList = new List ("Settings", List.IMPLICIT);
      settingsList.addCommand(openItemCommand);
      settingsList.setCommandListener(this);

      galleryList = null;
      galleryList = new List ("Gallery", List.IMPLICIT);
      subGalleryList = null;
      subGalleryList = new List ("Sub Gallery", List.IMPLICIT);

      groupsList = null;
      groupsList = new List ("Groups", List.IMPLICIT);
      groupsList.addCommand(insertGroupCommand);
      groupsList.addCommand(viewGroupCommand);
      groupsList.setCommandListener(this);

      templatesList = null;
      templatesList = new List ("Templates", List.IMPLICIT);
      templatesList.addCommand(insertTemplateCommand);
      templatesList.addCommand(backToWriteCommand);
      templatesList.addCommand(deleteTemplateCommand);
      templatesList.setCommandListener(this);

      // Edits the name and gallery of one stored image; loadGallery(12) fills the fields and the
      // save branch writes them back.
      editPropertiesForm = new Form("Edit Properies :");
      fileNameField = new TextField("File name", null, 40, TextField.ANY);
      editPropertiesForm.append(fileNameField);
      galleryField = new TextField("Gallery", null, 40, TextField.ANY);
      editPropertiesForm.append(galleryField);
      editPropertiesForm.addCommand(backFromImageCommand);
      editPropertiesForm.addCommand(saveFileCommand);
      editPropertiesForm.setCommandListener(this);
   }

   /**
    * On the first start shows the splash, opens the stores, fills the lists, loads user data,
    * templates and settings, then builds the main menu for an unregistered or a registered user. A
    * registered user gets the polling timer and then either the main menu, with an alert when
    * unread messages exist, or, when loadSettings found the stored alarm time within 20 seconds of
    * now, an immediate poll or a shutdown.
    */
   public final void startApp() throws MIDletStateChangeException {
      if (resultForm != null) {
         // resumed after pauseApp: the lists and the timer are there, the stores it closed open again
         settingsStore.openStore("settings");
         userInfoStore.openStore("usernfo");
         messageStore.openStore("messages");
         fileStore.openStore("files");
         groupStore.openStore("groups");
         templateStore.openStore("templates");
         return;
      }
      resultForm = new Form("");
      loadingGauge =  new Gauge("Loading...",false,8,0);
      resultForm.append(loadingGauge);
      settingsStore.openStore("settings");

      inboxList.setFitPolicy(Choice.TEXT_WRAP_ON);
      mainList.setFitPolicy(Choice.TEXT_WRAP_ON);
      viewList.setFitPolicy(Choice.TEXT_WRAP_ON);
      galleryList.setFitPolicy(Choice.TEXT_WRAP_ON);
      subGalleryList.setFitPolicy(Choice.TEXT_WRAP_ON);
      groupsList.setFitPolicy(Choice.TEXT_WRAP_ON);
      templatesList.setFitPolicy(Choice.TEXT_WRAP_ON);
      helpTopicsList.setFitPolicy(Choice.TEXT_WRAP_ON);
      settingsList.setFitPolicy(Choice.TEXT_WRAP_ON);
      profileGroup.setFitPolicy(Choice.TEXT_WRAP_ON);
      // One failing image aborts the remaining loads, so later indexes stay null.
      try{
         icons[0] = Image.createImage("/obalka_otv.png");
         icons[1] = Image.createImage("/panak.png");
         icons[2] = Image.createImage("/obalka_zat.png");
         icons[3] = Image.createImage("/write.png");
         icons[4] = Image.createImage("/read.png");
         icons[5] = Image.createImage("/inbox.png");
         icons[6] = Image.createImage("/sent.png");
         icons[7] = Image.createImage("/foldr.png");
         icons[8] = Image.createImage("/pict.png");
         icons[9] = Image.createImage("/grup.png");
         icons[10] = Image.createImage("/templ.png");
         icons[11] = Image.createImage("/obalka_zat_atch.png");
         icons[12] = Image.createImage("/obalka_otv_atch.png");
         icons[13] = Image.createImage("/oddR.png");
         icons[14] = Image.createImage("/oddB.png");
         icons[15] = Image.createImage("/HelpIcon.png");
         icons[16] = Image.createImage("/addr.PNG");
         icons[17] = Image.createImage("/shed.PNG");
         icons[18] = Image.createImage("/dev.PNG");
         icons[19] = Image.createImage("/ring.PNG");
         icons[20] = Image.createImage("/deliv.PNG");
         icons[21] = Image.createImage("/imgthum.PNG");
         icons[22] = Image.createImage("/SecuritySettings.png");
         icons[23] = Image.createImage("/StartUpScreen.png");
      } catch(Exception e) {
         e.printStackTrace();
      }
      resultForm.append(icons[23]);
      display.setCurrent(resultForm);
      loadingGauge.setValue(1);
      viewList.setCommandListener(this);
      viewList.append(" Inbox",icons[5]);
      viewList.append(" Sent",icons[6]);

      loadingGauge.setValue(2);
      viewList.append(" group by\n sender",icons[7]);
      viewList.append(" group by\n subject",icons[7]);
      viewList.addCommand(openItemCommand);
      viewList.addCommand(deleteAllCommand);
      loadingGauge.setValue(3);
      for (int i=0; i<=SmsTexts.features.length-1; i++) {
         helpTopicsList.append(SmsTexts.features[i],icons[15]);
         System.out.println("Pridany help "+i);
      }
      // Setting i gets icons[16 + i]; the settings icons fill indexes 16 to 22, matching the seven
      // cases of showSettingsItem.
      for (int i=0; i<=SmsTexts.settingNames.length-1; i++) {
         settingsList.append(SmsTexts.settingNames[i],icons[16+i]);
      }

      // Stores must be open before loadUserInfo, initTemplates and loadSettings below enumerate
      // them.
      userInfoStore.openStore("usernfo");
      messageStore.openStore("messages");
      loadingGauge.setValue(4);
      fileStore.openStore("files");
      groupStore.openStore("groups");
      templateStore.openStore("templates");
      loadingGauge.setValue(5);
      // loadUserInfo sets registered, userPhone and userPassword, and loadSettings sets alarmDue,
      // profileIndex and the other settings; both must finish before the branches below read those
      // fields.
      loadUserInfo();
      loadingGauge.setValue(6);
      initTemplates();
      loadingGauge.setValue(7);
      loadSettings();
      loadingGauge.setValue(8);
      resultForm.addCommand(backCommand);
      resultForm.addCommand(sendEmailCommand);
      resultForm.setCommandListener(this);
      settingsList.addCommand(sendSettingsCommand);
      settingsForm.addCommand(applySettingsCommand);
      settingsForm.addCommand(backToSettingsCommand);
      commandsForm.addCommand(executeCommand);
      commandsForm.addCommand(backCommand);
      // Without registration the menu has two entries handled by navigate case 18, and Back on the
      // settings list leads to the register form.
      if (registered==false) {
         screenState = 18;
         mainList.setCommandListener(this);
         mainList.append(" New user ",null);
         mainList.append(" License",null);
         display.setCurrent(mainList);

         settingsList.addCommand(backToRegisterCommand);
         System.out.println("nema ID ");
      } else {
         mainList.setCommandListener(this);
         mainList.append(" Write\n   message",icons[3]);
         mainList.append(" Read \n   message",icons[4]);
         mainList.append(" Gallery\n   (Images)",icons[8]);

         mainList.addCommand(openItemCommand);
         mainList.addCommand(settingsCommand);
         mainList.addCommand(getSmsCommand);
         mainList.addCommand(commandsCommand);
         mainList.addCommand(helpCommand);
         mainList.addCommand(personalDataCommand);
         mainList.addCommand(memoryCommand);
         // First poll after computeInterval() milliseconds; computeInterval also updates
         // skipSchedule as a side effect.
         timer = new Timer();
         CycleTask cycleTask = new CycleTask(this);
         timer.schedule (cycleTask,  computeInterval());
         System.out.println("Ma ID ");
         System.out.println("pustil ho alarm ? ");
         // For a registered user the register form becomes the personal data editor reached
         // through personalDataCommand.
         registerForm.removeCommand(registerCommand);
         registerForm.removeCommand(settingsCommand);
         registerForm.addCommand(sendRegistrationCommand);
         registerForm.addCommand(backCommand);
         settingsList.addCommand(backCommand);

         // alarmDue false means a start by the user rather than by the alarm registered in
         // destroyApp.
         if (alarmDue == false) {
            // hasUnreadMessages fills inboxList as a side effect; the alert then returns to the
            // main menu with screenState 1.
            if (hasUnreadMessages()) {
               showAlertWithList("Status", " You have unread messages in inbox !", 3000, 1, mainList);
               return;
            }

            display.setCurrent(mainList);
            screenState = 1;

         } else {
            // started by the push alarm: check for messages unless the profile forbids it now
            computeInterval();
            if ((profileIndex != 6) && (skipSchedule != true)) {
               display.setCurrent(communicationForm);
               Thread t = new Thread(this);
               t.start();

            } else {
               System.out.println("Ide sa vypnut ");
               destroyApp(true);
               notifyDestroyed();
            }
            System.out.println("Pustil ho alarm ");
         }
      }
   }

   /**
    * Releases every store; startApp reopens them on resume through its resultForm check.
    */
   public final void pauseApp() {
      closeStores();
      settingsStore.closeStore();
   }

   /**
    * Registers the next push alarm unless the profile is 6 (manual), then closes the stores. The
    * delay is the custom interval in minutes times 60000, e.g. "5" gives 300000 ms; a product
    * below 1, such as from "0", falls back to computeInterval().
    */
   public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      // close application resources here

      try {
         if (profileIndex != 6) {
            long cID = Long.parseLong(this.checkIntervalText) * interval;
            if (cID < 1) {
               cID = this.computeInterval();
            }
            scheduleAlarm(cID);
         }
      } catch (ClassNotFoundException ex) {
         System.out.println("Exception during destroyApp()");
         ex.printStackTrace();
      } catch (ConnectionNotFoundException ex) {
         System.out.println("Exception during destroyApp()");
         ex.printStackTrace();
      }
    settingsStore.closeStore();
    closeStores();
}

   //MIDlet in Background running alarm

private void scheduleAlarm(long lngDelay)
        throws ClassNotFoundException, ConnectionNotFoundException,
               SecurityException {
   // Get the current date and add lngDelay to get the alarm date
   Date dtmDate = new Date();

   // Register the alarm with PushRegistry

   PushRegistry.registerAlarm(midletClassName, dtmDate.getTime() + lngDelay);
   // The alarm time is also stored in the settings record, so on the next launch loadSettings can
   // tell from its distance to the current time whether this alarm caused the start.
   saveSettings(dtmDate.getTime() + lngDelay);
}

   // method inherited from CommandListener
   public final void commandAction(Command c, Displayable d) {
      // Stored before any branch, because run() on the threads started below reads lastCommand to
      // choose its work.
      lastCommand = c;
      String label = c.getLabel();
      System.out.println("com " +label);
      // destroyApp registers the next alarm before the MIDlet ends; an exception from it returns
      // here without calling notifyDestroyed.
      if (c.equals(exitCommand)) {
         try {
            System.out.println("pred destroj app");
            destroyApp(true);
            notifyDestroyed();
         } catch (Exception e) {
            return;
         }
      } else {
         if (c.equals(executeCommand)) {
            switch(basicCommandsGroup.getSelectedIndex()) {
               case 0:
                  // Each store is closed before its delete and reopened after, so the helpers stay
                  // usable with empty stores.
                  userInfoStore.closeStore();
                  userInfoStore.deleteStore("usernfo");
                  userInfoStore.openStore("usernfo");
                  messageStore.closeStore();
                  messageStore.deleteStore("messages");
                  messageStore.openStore("messages");
                  break;
               // Index 1 only shows the wait screen here; run() sees executeCommand, clears the
               // group store and loads groups from the server.
               case 1: {
                  display.setCurrent(communicationForm);
                  Thread t = new Thread(this);
                  t.start();
                  break;
               }
               // Parses serverReply again and adds its messages to the store, e.g. after files
               // were deleted to make room.
               case 2 :
                  processPendingMessages();
                  break;
               default :
                  break;
            }
         } else {
            // Correct password opens the read menu; screenState was already set to 2 by navigate
            // before this form appeared.
            if (c.equals(nextToPasswordCommand)) {
               if (loginPasswordField.getString().equals(userPassword)) {
                  display.setCurrent(viewList);
               } else {
                  showAlert("Error", " Wrong Password", 2000);
               }
            } else {
               if (c.equals(memoryCommand)) {
                  this.showMemory();
               } else {
                  if (c.equals(commandsCommand)) {
                     display.setCurrent(commandsForm);
                  } else {
                     if (c.equals(backFromDetailCommand)) {
                        display.setCurrent(settingsForm);
                     } else {
                        // Shows the full text of the selected profile in its own form, since the
                        // choice group may cut long entries.
                        if (c.equals(detailCommand)) {
                           for (int i = detailForm.size() - 1; i >= 0; i--) {
                              detailForm.delete(i);
                           }
                           detailForm.append(new StringItem(null, profileGroup.getString(profileGroup.getSelectedIndex())));
                           display.setCurrent(detailForm);
                        } else {
                           // backToMessagesCommand sits on the help and messages forms; both lead
                           // to the help topics list with screenState 16 so a selection opens help
                           // text.
                           if (c.equals(backToMessagesCommand) || c.equals(helpCommand)) {
                              screenState = 16;
                              display.setCurrent(helpTopicsList);
                           } else {
                              if (c.equals(personalDataCommand)) {
                                 display.setCurrent(registerForm);
                              } else {
                                 // Deletes the file record keyed by recordIds of the selected row,
                                 // then reloads the gallery that was open; when it has no images
                                 // left, showGallery(2) shows the gallery overview or, if that is
                                 // empty too, an alert returning to the main menu.
                                 if (c.equals(deleteFileCommand)) {
                                    selectedIndex = ((List) display.getCurrent()).getSelectedIndex();
                                    if (selectedIndex != -1) {
                                       int recID;
                                       recID = lastRecordId(fileStore, recordIds[selectedIndex], 0);
                                       System.out.println("zmaz zaznam " + recID);
                                       if (recID > 0) {
                                          fileStore.deleteRecord(recID);
                                          System.out.println("zmazal som zaz. " + recID);
                                       }

                                       // Filters field 2 (gallery) by currentFileName, the gallery
                                       // opened in navigate case 9.
                                       fileStore.filterField = 2;
                                       fileStore.sortField = 0;
                                       fileStore.setFilter(currentFileName);

                                       loadGallery(9);

                                       if (recordsFound == true) {
                                          display.setCurrent(subGalleryList);
                                       } else {
                                          showGallery(2);
                                       }
                                    }
                                 } else {
                                    // Loads the selected file by its id on field 0;
                                    // loadGallery(12) copies it into the edit form and
                                    // attachmentBytes.
                                    if (c.equals(editFileCommand)) {
                                       selectedIndex = ((List) display.getCurrent()).getSelectedIndex();
                                       if (selectedIndex != -1) {
                                          fileStore.filterField = 0;
                                          fileStore.sortField = 0;
                                          fileStore.setFilter(recordIds[selectedIndex]);
                                          loadGallery(12);
                                       }
                                    } else {
                                       // Both fields must be non-empty; the record is rewritten in
                                       // place at the id found for editRecordId, with the new
                                       // gallery and name and the bytes loaded with the edit form.
                                       if (c.equals(saveFileCommand)) {
                                          if ((!fileNameField.getString().equals(""))
                                                  && (!galleryField.getString().equals(""))) {
                                             String[] edit_elem = new String[7];
                                             edit_elem[0] = this.editRecordId;
                                             System.out.println("uloz 0 " + editRecordId);
                                             edit_elem[1] = this.editSenderName;
                                             System.out.println("uloz 1 " + editSenderName);
                                             edit_elem[2] = this.galleryField.getString();
                                             System.out.println("uloz 2 " + edit_elem[2]);
                                             edit_elem[3] = this.fileNameField.getString();
                                             System.out.println("uloz 3 " + edit_elem[3]);
                                             this.saveFile(lastRecordId(fileStore, editRecordId, 0), edit_elem, this.attachmentBytes, this.attachmentBytes.length);
                                          } else {
                                             showAlert("Error", " Please fill all fields", 3000);
                                          }
                                       } else {
                                          // Posting the settings runs in run(), which sees
                                          // sendSettingsCommand and shows the outcome in an alert
                                          // returning to the settings list.
                                          if (c.equals(sendSettingsCommand)) {
                                             display.setCurrent(communicationForm);
                                             Thread t = new Thread(this);
                                             t.start();
                                          } else {
                                             // Stores the fields of the open settings page, which
                                             // is the page selected in settingsList, then saves
                                             // with alarm time 0; loadSettings measures the
                                             // distance of that time to now, so 0 never counts as
                                             // an alarm start.
                                             if (c.equals(applySettingsCommand)) {
                                                storeSettingsItem(settingsList.getSelectedIndex());
                                                thumbWidth = Integer.parseInt(thumbWidthText, 10);
                                                saveSettings(0);
                                             } else {
                                                // All three commands lead to the settings list with
                                                // screenState 17, so a selection opens that page
                                                // through navigate.
                                                if (c.equals(settingsCommand) || c.equals(backToSettingsCommand) || c.equals(backFromSettingsCommand)) {
                                                   screenState = 17;
                                                   display.setCurrent(settingsList);

                                                   // The ring tone page replaces the usual back command
                                                   // by backFromSettingsCommand; the usual one is
                                                   // restored here for the other pages.
                                                   if (c.equals(backFromSettingsCommand)) {
                                                      settingsForm.removeCommand(backFromSettingsCommand);
                                                      settingsForm.addCommand(backToSettingsCommand);
                                                   }
                                                   // Detail belongs only on the schedule page, where
                                                   // showSettingsItem case 1 adds it.
                                                   if (detailCommandsShown == true) {
                                                      settingsForm.removeCommand(detailCommand);
                                                      detailCommandsShown = false;
                                                   }
                                                } else {
                                                   if (c.equals(backToRegisterCommand)) {
                                                      display.setCurrent(registerForm);
                                                   } else {
                                                      // screenState 12 makes a group selection show its
                                                      // details; with an empty store the alert returns to
                                                      // the recipient form with screenState 11.
                                                      if (c.equals(addGroupCommand)) {
                                                         loadGroupList(1);
                                                         if (recordsFound == true) {
                                                            display.setCurrent(groupsList);
                                                            screenState = 12;
                                                         } else {
                                                            showAlertWithForm("Status", " No Groups Loaded", 3000, 11, recipientForm);
                                                         }
                                                      } else {
                                                         if (c.equals(backFromGroupCommand)) {
                                                            display.setCurrent(groupsList);
                                                         } else {
                                                            if (c.equals(viewGroupCommand)) {
                                                               showGroupDetail();
                                                            } else {
                                                               if (c.equals(backFromLicenseCommand)) {
                                                                  display.setCurrent(mainList);
                                                               } else {
                                                                  // Clears receivedBatch so the next poll starts a new
                                                                  // batch, and preselects Read when coming from the
                                                                  // read menu (screenState 2), Write otherwise.
                                                                  if ((c.equals(backCommand)) || (c.equals(backToMainCommand))) {
                                                                     receivedBatch = false;
                                                                     display.setCurrent(mainList);
                                                                     if (screenState == 2) {
                                                                        mainList.setSelectedIndex(1, true);
                                                                     } else {
                                                                        mainList.setSelectedIndex(0, true);
                                                                     }
                                                                     screenState = 1;
                                                                  } else {
                                                                     if (c.equals(backToWriteCommand)) {
                                                                        display.setCurrent(messageTextBox);
                                                                     } else {
                                                                        if (c.equals(backToStatusCommand)) {
                                                                           display.setCurrent(mainList);
                                                                        } else {
                                                                           if (c.equals(backToInboxCommand)) {
                                                                              // Flat lists (3 and 4) carry the message commands
                                                                              // and groupings (5 and 6) carry the group commands;
                                                                              // the set of the view being left is removed before
                                                                              // the read menu appears.
                                                                              if (screenState == 4 || screenState == 3) {
                                                                                 setInboxCommands(0);
                                                                              }
                                                                              if (screenState == 5 || screenState == 6) {
                                                                                 setInboxCommands(1);
                                                                              }
                                                                              // When messageForm carries forward, reply and
                                                                              // delete, they are removed so a grouped view opened
                                                                              // next does not show them.
                                                                              if (markReadPending == true) {
                                                                                 setMessageCommands(true);
                                                                              }
                                                                              screenState = 2;
                                                                              display.setCurrent(viewList);
                                                                           } else {
                                                                              // Opening a message refills inboxList with only that
                                                                              // message, so going back rebuilds the view named by
                                                                              // screenState and reselects the row that was opened.
                                                                              if (c.equals(backFromMessageCommand) || c.equals(readCommand)) {
                                                                                 receivedBatch = false;
                                                                                 if (screenState == 4) {
                                                                                    showSent();
                                                                                    restoreSelection();
                                                                                 }
                                                                                 if (screenState == 3) {
                                                                                    showInbox();
                                                                                    restoreSelection();
                                                                                 }
                                                                                 if (screenState == 5 || screenState == 7) {
                                                                                    showGroupBySender();
                                                                                    restoreSelection();
                                                                                 }
                                                                                 if (screenState == 6 || screenState == 8) {
                                                                                    showGroupBySubject();
                                                                                    restoreSelection();
                                                                                 }
                                                                                 // readCommand sits on the new-messages summary;
                                                                                 // after the inbox is shown, messageForm gets its
                                                                                 // back command and the forward, reply and delete
                                                                                 // commands for the messages opened next.
                                                                                 if (c.equals(readCommand)) {
                                                                                    //change command set
                                                                                    messageForm.removeCommand(readCommand);
                                                                                    messageForm.addCommand(backFromMessageCommand);
                                                                                    markReadPending = true;
                                                                                    setMessageCommands(false);
                                                                                 }
                                                                              } else {
                                                                                 // Indexes follow viewList: 0 clears type "i" on
                                                                                 // field 1, 1 clears "o"; the grouped views 2 and 3
                                                                                 // clear with an empty filter value.
                                                                                 if (c.equals(deleteAllCommand)) {
                                                                                    selectedIndex = ((List) display.getCurrent()).getSelectedIndex();
                                                                                    if (selectedIndex == 0) {
                                                                                       clearStore(messageStore, "i", 1);
                                                                                    } else {
                                                                                       if (selectedIndex == 1) {
                                                                                          clearStore(messageStore, "o", 1);
                                                                                       }
                                                                                    }
                                                                                    if (selectedIndex == 2) {
                                                                                       clearStore(messageStore, "", 1);
                                                                                    }
                                                                                    if (selectedIndex == 3) {
                                                                                       clearStore(messageStore, "", 1);
                                                                                       return;
                                                                                    }
                                                                                 } else {
                                                                                    // The label is passed on so navigate case 9 can cut
                                                                                    // the gallery name out of it.
                                                                                    if (c.equals(openGalleryCommand)) {
                                                                                       List currentList = (List) display.getCurrent();
                                                                                       selectedIndex = currentList.getSelectedIndex();
                                                                                       String selectedLabel = currentList.getString(currentList.getSelectedIndex());
                                                                                       navigate(selectedLabel, currentList.getSelectedIndex(), 0);
                                                                                    } else {
                                                                                       if (c.equals(backToGalleryCommand)) {
                                                                                          showGallery(0);
                                                                                       } else {
                                                                                          // Both register commands are handled in run(), which
                                                                                          // validates the form before posting.
                                                                                          if (c.equals(registerCommand) || c.equals(sendRegistrationCommand)) {
                                                                                             // Network work does not run on the event thread: the
                                                                                             // wait screen is shown and a new thread runs run(),
                                                                                             // which branches on lastCommand; the three branches
                                                                                             // below work the same way.
                                                                                             display.setCurrent(communicationForm);
                                                                                             Thread t = new Thread(this);
                                                                                             t.start();
                                                                                          } else {
                                                                                             if (c.equals(sendMessageCommand)) {
                                                                                                display.setCurrent(communicationForm);
                                                                                                Thread t = new Thread(this);
                                                                                                t.start();
                                                                                             } else {
                                                                                                if (c.equals(sendEmailCommand)) {
                                                                                                   display.setCurrent(communicationForm);
                                                                                                   Thread t = new Thread(this);
                                                                                                   t.start();
                                                                                                } else {
                                                                                                   if (c.equals(getSmsCommand)) {
                                                                                                      display.setCurrent(communicationForm);
                                                                                                      Thread t = new Thread(this);
                                                                                                      t.start();
                                                                                                   } else {
                                                                                                      if (c.equals(backToFlashCommand)) {
                                                                                                         display.setCurrent(messageForm);
                                                                                                      } else {
                                                                                                         if (c.equals(nextToRecipientCommand)) {
                                                                                                            display.setCurrent(recipientForm);
                                                                                                         } else {
                                                                                                            if (c.equals(nextToMessagesCommand)) {
                                                                                                               display.setCurrent(messagesForm);
                                                                                                            } else {
                                                                                                               if (c.equals(nextToAltFormCommand)) {
                                                                                                                  display.setCurrent(nextForm);
                                                                                                               } else {
                                                                                                                  if (c.equals(insertPictureCommand)) {
                                                                                                                     showGallery(1);
                                                                                                                  } else {
                                                                                                                     // galleryMode 0 or 5 means the command came from the
                                                                                                                     // open message, which is reloaded by its id with
                                                                                                                     // pageType 2 to prefill the text box; from a list,
                                                                                                                     // navigate with mode 2 leads through pendingAction 1
                                                                                                                     // to the same load for the selected row.
                                                                                                                     if (c.equals(forwardCommand)) {
                                                                                                                        if (galleryMode == 0 || galleryMode == 5) {
                                                                                                                           System.out.println("set pref actID ");
                                                                                                                           messageStore.filterField = 0;
                                                                                                                           messageStore.setFilter(this.currentRecordId);
                                                                                                                           loadMessages(2);
                                                                                                                        } else {
                                                                                                                           selectedIndex = ((List) display.getCurrent()).getSelectedIndex();
                                                                                                                           if (selectedIndex != -1) {
                                                                                                                              navigate("", selectedIndex, 2);
                                                                                                                           }
                                                                                                                        }
                                                                                                                     } else {
                                                                                                                        // Same path as forward with pageType 3, which fills
                                                                                                                        // number and subject and leaves the text empty.
                                                                                                                        if (c.equals(replyCommand)) {
                                                                                                                           if (galleryMode == 0 || galleryMode == 5) {
                                                                                                                              messageStore.filterField = 0;
                                                                                                                              messageStore.setFilter(this.currentRecordId);
                                                                                                                              loadMessages(3);
                                                                                                                           } else {
                                                                                                                              selectedIndex = ((List) display.getCurrent()).getSelectedIndex();
                                                                                                                              if (selectedIndex != -1) {
                                                                                                                                 navigate("", selectedIndex, 3);
                                                                                                                              }
                                                                                                                           }
                                                                                                                        } else {
                                                                                                                           // Mode 5 loads the selected message and shows it
                                                                                                                           // with number, name, group, time and subject.
                                                                                                                           if (c.equals(openDetailsCommand)) {
                                                                                                                              selectedIndex = ((List) display.getCurrent()).getSelectedIndex();
                                                                                                                              navigate("", selectedIndex, 5);
                                                                                                                           } else {
                                                                                                                              // Grouped rows read "name (n messages)"; screenState
                                                                                                                              // 5 filters the messages by field 3 (name), any
                                                                                                                              // other state by field 6 (subject).
                                                                                                                              if (c.equals(openGroupCommand)) {
                                                                                                                                 System.out.println("som v open group by");
                                                                                                                                 List t = (List) display.getCurrent();
                                                                                                                                 selectedIndex = t.getSelectedIndex();
                                                                                                                                 String sender_name = t.getString(selectedIndex);
                                                                                                                                 System.out.println("actual frm " + screenState);
                                                                                                                                 if (screenState == 5) {
                                                                                                                                    openMessageGroup(sender_name, 3);
                                                                                                                                 } else {
                                                                                                                                    openMessageGroup(sender_name, 6);
                                                                                                                                 }
                                                                                                                              } else {
                                                                                                                                 // The text box content is added as a new template
                                                                                                                                 // even when an identical one exists.
                                                                                                                                 if (c.equals(saveTemplateCommand)) {
                                                                                                                                    saveTemplate(messageTextBox.getString());
                                                                                                                                    showAlert("", "String save as template", 1500);
                                                                                                                                 } else {
                                                                                                                                    // Inserting a template replaces the whole text box
                                                                                                                                    // content.
                                                                                                                                    if (c.equals(insertTemplateCommand)) {
                                                                                                                                       List t = (List) display.getCurrent();
                                                                                                                                       selectedIndex = t.getSelectedIndex();
                                                                                                                                       String template = t.getString(selectedIndex);
                                                                                                                                       messageTextBox.setString(template);
                                                                                                                                       display.setCurrent(messageTextBox);
                                                                                                                                    } else {
                                                                                                                                       // screenState 13 makes a template selection in the
                                                                                                                                       // list copy it into the text box through navigate.
                                                                                                                                       if (c.equals(openTemplatesCommand)) {
                                                                                                                                          Thread t = new Thread(this);
                                                                                                                                          t.start();
                                                                                                                                          screenState = 13;
                                                                                                                                          loadTemplates(1);
                                                                                                                                          if (recordsFound == true) {
                                                                                                                                             display.setCurrent(templatesList);
                                                                                                                                          } else {
                                                                                                                                             // screenState 14 has no case in navigate; the alert
                                                                                                                                             // returns to the text box.
                                                                                                                                             Alert alrt = new Alert("Status", " No Template", null, AlertType.INFO);
                                                                                                                                             alrt.setTimeout(3000);
                                                                                                                                             screenState = 14;
                                                                                                                                             display.setCurrent(alrt, messageTextBox);
                                                                                                                                          }
                                                                                                                                       } else {
                                                                                                                                          // The template record is found by its text on field
                                                                                                                                          // 0, so with identical templates each command
                                                                                                                                          // removes the last one enumerated; the list is then
                                                                                                                                          // reloaded with an empty filter.
                                                                                                                                          if (c.equals(deleteTemplateCommand)) {
                                                                                                                                             List t = (List) display.getCurrent();
                                                                                                                                             selectedIndex = t.getSelectedIndex();
                                                                                                                                             String fileId = t.getString(selectedIndex);
                                                                                                                                             if (selectedIndex != -1) {
                                                                                                                                                int recID;
                                                                                                                                                recID = lastRecordId(templateStore, fileId, 0);
                                                                                                                                                System.out.println("zmaz zaznam " + recID);
                                                                                                                                                if (recID > 0) {
                                                                                                                                                   templateStore.deleteRecord(recID);
                                                                                                                                                   System.out.println("zmazal som zaz. " + recID);
                                                                                                                                                }
                                                                                                                                                System.out.println("setcolumn 0");
                                                                                                                                                templateStore.filterField = 0;
                                                                                                                                                templateStore.sortField = 0;
                                                                                                                                                System.out.println("setprefix ");
                                                                                                                                                templateStore.setFilter("");
                                                                                                                                                screenState = 13;

                                                                                                                                                loadTemplates(1);
                                                                                                                                             }
                                                                                                                                          } else {
                                                                                                                                             // Filters by the file id of the selected row;
                                                                                                                                             // loadGallery(10) opens that image on the canvas and
                                                                                                                                             // prepares it as attachment.
                                                                                                                                             if (c.equals(openImageCommand)) {
                                                                                                                                                selectedIndex = ((List) display.getCurrent()).getSelectedIndex();
                                                                                                                                                if (selectedIndex != -1) {
                                                                                                                                                   fileStore.filterField = 0;
                                                                                                                                                   fileStore.sortField = 0;

                                                                                                                                                   fileStore.setFilter(recordIds[selectedIndex]);
                                                                                                                                                   System.out.println("zobr img " + recordIds[selectedIndex]);
                                                                                                                                                   loadGallery(10);
                                                                                                                                                }
                                                                                                                                             } else {
                                                                                                                                                // Rebuilds the list of the current gallery and
                                                                                                                                                // reselects the row the image was opened from; an
                                                                                                                                                // index beyond the rebuilt list is caught.
                                                                                                                                                if (c.equals(backFromImageCommand)) {
                                                                                                                                                   if (selectedIndex != -1) {
                                                                                                                                                      fileStore.filterField = 2;
                                                                                                                                                      fileStore.sortField = 0;
                                                                                                                                                      fileStore.setFilter(currentFileName);

                                                                                                                                                      loadGallery(9);

                                                                                                                                                      if (recordsFound == true) {
                                                                                                                                                         display.setCurrent(subGalleryList);
                                                                                                                                                         try {
                                                                                                                                                            subGalleryList.setSelectedIndex(selectedIndex, true);
                                                                                                                                                         } catch (Exception e) {
                                                                                                                                                            e.printStackTrace();
                                                                                                                                                         }
                                                                                                                                                      } else {
                                                                                                                                                         showAlertWithList("Status", " No pictures available", 3000, 2, subGalleryList);
                                                                                                                                                      }
                                                                                                                                                   }
                                                                                                                                                } else {
                                                                                                                                                   // From the open message the id comes from
                                                                                                                                                   // currentRecordId, from a list from recordIds of the
                                                                                                                                                   // selected row; lastRecordId returns -1 when no
                                                                                                                                                   // record matches, and nothing is deleted then.
                                                                                                                                                   if (c.equals(deleteMessageCommand)) {
                                                                                                                                                      if (galleryMode == 0 || galleryMode == 5) {
                                                                                                                                                         int recID = lastRecordId(messageStore, this.currentRecordId, 0);
                                                                                                                                                         System.out.println("zmaz zaznam " + recID);
                                                                                                                                                         if (recID > 0) {
                                                                                                                                                            messageStore.deleteRecord(recID);
                                                                                                                                                            System.out.println("zmazal som zaz. " + recID);
                                                                                                                                                         }
                                                                                                                                                      } else {
                                                                                                                                                         selectedIndex = ((List) display.getCurrent()).getSelectedIndex();
                                                                                                                                                         if (selectedIndex != -1) {
                                                                                                                                                            int recID = lastRecordId(messageStore, recordIds[selectedIndex], 0);
                                                                                                                                                            System.out.println("zmaz zaznam " + recID);
                                                                                                                                                            if (recID > 0) {
                                                                                                                                                               messageStore.deleteRecord(recID);
                                                                                                                                                               System.out.println("zmazal som zaz. " + recID);
                                                                                                                                                            }
                                                                                                                                                         }
                                                                                                                                                      }
                                                                                                                                                      // The list is rebuilt afterwards: screenState 3
                                                                                                                                                      // shows the inbox, any other state the sent list.
                                                                                                                                                      if (screenState == 3) {
                                                                                                                                                         showInbox();
                                                                                                                                                         return;
                                                                                                                                                      } else {
                                                                                                                                                         showSent();
                                                                                                                                                      }
                                                                                                                                                   } else {
                                                                                                                                                      // The selection of the current list goes to navigate
                                                                                                                                                      // with mode 0, i.e. open.
                                                                                                                                                      if (c.equals(openItemCommand)) {
                                                                                                                                                         System.out.println("pred spusti ");
                                                                                                                                                         List currentList = (List) display.getCurrent();
                                                                                                                                                         selectedIndex = currentList.getSelectedIndex();
                                                                                                                                                         navigate("", currentList.getSelectedIndex(), 0);
                                                                                                                                                      } else {
                                                                                                                                                         if (c.equals(openCommand)) {
                                                                                                                                                            selectedIndex = ((List) display.getCurrent()).getSelectedIndex();
                                                                                                                                                            if (selectedIndex >= 0) {
                                                                                                                                                               navigate("", selectedIndex, 0);
                                                                                                                                                            }
                                                                                                                                                         } else {
                                                                                                                                                            // A thumbnail inserted earlier is removed first, so
                                                                                                                                                            // the recipient form holds at most one attached
                                                                                                                                                            // image.
                                                                                                                                                            if (c.equals(insertImageCommand)) {
                                                                                                                                                               System.out.println("sepic " + attachmentPending);
                                                                                                                                                               if (attachmentPending == true) {
                                                                                                                                                                  recipientForm.delete(recipientForm.size() - 1);
                                                                                                                                                               }

                                                                                                                                                               System.out.println("selindex " + selectedIndex);
                                                                                                                                                               System.out.println("poapend " + galleryImages.length);

                                                                                                                                                               attachmentPending = true;
                                                                                                                                                               // galleryImages[0] is the image built for the first
                                                                                                                                                               // record of the loadGallery(10) call that opened the
                                                                                                                                                               // canvas.
                                                                                                                                                               if (selectedIndex > -1) {
                                                                                                                                                                  recipientForm.append(galleryImages[0]);
                                                                                                                                                               }
                                                                                                                                                               System.out.println("poapend ");
                                                                                                                                                               display.setCurrent(recipientForm);
                                                                                                                                                            } else {
                                                                                                                                                               // The text before the first newline of the row is
                                                                                                                                                               // the group name; it goes into the group field, and
                                                                                                                                                               // the server resolves the members.
                                                                                                                                                               if (c.equals(insertGroupCommand)) {
                                                                                                                                                                  System.out.println("som v ins gr ");
                                                                                                                                                                  List t = (List) display.getCurrent();
                                                                                                                                                                  selectedIndex = t.getSelectedIndex();
                                                                                                                                                                  String group = t.getString(selectedIndex);
                                                                                                                                                                  System.out.println("selindex " + selectedIndex);

                                                                                                                                                                  System.out.println("string " + group);
                                                                                                                                                                  String delimiter = "\n";
                                                                                                                                                                  String groupName = group.substring(0, group.indexOf(delimiter));
                                                                                                                                                                  System.out.println("s1 " + groupName);
                                                                                                                                                                  toGroupField.setString(groupName);
                                                                                                                                                                  display.setCurrent(recipientForm);
                                                                                                                                                               } else {
                                                                                                                                                                  // List selections from implicit lists arrive here as
                                                                                                                                                                  // the select command; the label and index go to
                                                                                                                                                                  // navigate with mode 0.
                                                                                                                                                                  System.out.println("nenasiel cmd ");
                                                                                                                                                                  List currentList = (List) display.getCurrent();
                                                                                                                                                                  selectedIndex = currentList.getSelectedIndex();
                                                                                                                                                                  navigate(currentList.getString(currentList.getSelectedIndex()), currentList.getSelectedIndex(), 0);
                                                                                                                                                               }
                                                                                                                                                            }
                                                                                                                                                         }
                                                                                                                                                      }
                                                                                                                                                   }
                                                                                                                                                }
                                                                                                                                             }
                                                                                                                                          }
                                                                                                                                       }
                                                                                                                                    }
                                                                                                                                 }
                                                                                                                              }
                                                                                                                           }
                                                                                                                        }
                                                                                                                     }
                                                                                                                  }
                                                                                                               }
                                                                                                            }
                                                                                                         }
                                                                                                      }
                                                                                                   }
                                                                                                }
                                                                                             }
                                                                                          }
                                                                                       }
                                                                                    }
                                                                                 }
                                                                              }
                                                                           }
                                                                        }
                                                                     }
                                                                  }
                                                               }
                                                            }
                                                         }
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   // opens the selected item of the current list, depending on screenState
   private void navigate(String label, int selectedIndex, int galleryMode) {

      // screenState values used here: 1 main menu, 2 read menu, 3 inbox, 4 sent, 5 and 7 by
      // sender, 6 and 8 by subject, 9 galleries, 10 images of a gallery, 12 groups, 13 templates,
      // 16 help topics, 17 settings, 18 unregistered menu. pending records whether a case handled
      // the selection; states without a case, such as 3 and 4, fall to pendingAction 1.
      boolean pending = false;
      // Kept in the field because run() passes it to loadMessages as pageType and the forward,
      // reply and delete branches test it later.
      this.galleryMode = galleryMode;
      System.out.println("zmena g_flag " + this.galleryMode);
      switch(screenState) {
         // Index 0 writes, 1 reads and 2 opens the gallery; reading asks for the password first
         // when securityIndex is 1.
         case 1:
            pending = true;
            if (selectedIndex == 0) {
               display.setCurrent(messageTextBox);
            } else {
               if (selectedIndex == 1) {
                  screenState = 2;

                  if (securityIndex==0){
                     display.setCurrent(viewList);
                  } else {
                     loginPasswordField.setString("");
                     display.setCurrent(enterPasswordForm);
                  }
               }
            }
            // showGallery(2) falls back to an alert returning to the main menu when no image
            // exists.
            if (selectedIndex == 2) {
               showGallery(2);
            }
            break;
         // The list is built on a worker thread behind the wait screen. Inbox and Sent also give
         // messageForm its forward, reply and delete commands, since messages opened from flat
         // lists can use them.
         case 2: {
            pending = true;
            display.setCurrent(openingForm);
            if (selectedIndex == 0) {
               pendingAction = 2;
               markReadPending = true;
               setMessageCommands(false);
            } else {
               if (selectedIndex == 1) {
                  pendingAction = 3;
                  markReadPending = true;
                  setMessageCommands(false);
               }
            }
            if (selectedIndex == 2) {
               pendingAction = 4;
            } else {
               if (selectedIndex == 3) {
                  pendingAction = 5;
               }
            }

            Thread t = new Thread(this);
            t.start();
            break;
         }
         // Grouped rows open every message of the group in one form; 3 is the name field and 6 the
         // subject field.
         case 5:
            pending = true;
            openMessageGroup(label, 3);
            break;
         case 6:
            pending = true;
            openMessageGroup(label, 6);
            break;
         case 7:
            pending = true;
            openMessageGroup(label, 3);
            break;
         case 8:
            pending = true;
            openMessageGroup(label, 6);
            break;
         // E.g. the label "Inbox ( 3 images )" gives the gallery name "Inbox", which becomes the
         // filter on field 2 and is kept in currentFileName for later reloads.
         case 9: {
            System.out.println("som v galer");
            String name = label.substring(0, label.indexOf(" ("));
            this.currentFileName = name;
            pending = true;
            fileStore.filterField = 2;
            fileStore.sortField = 2;
            fileStore.setFilter(name);
            loadGallery(9);
            if (recordsFound == true) {
               System.out.println("exist rec true");
               display.setCurrent(subGalleryList);
               screenState = 10;
            } else {
               showAlertWithList("Status", " No Message", 3000, 9, galleryList);
            }
            break;
         }
         // Opens the image whose file id belongs to the selected row; loadGallery(10) shows it on
         // the canvas.
         case 10:
            System.out.println("som v ingaler");
            pending = true;

            fileStore.filterField = 0;
            fileStore.setFilter(recordIds[selectedIndex]);
            loadGallery(10);
            if (recordsFound == true) {
               System.out.println("exist rec true");
               screenState = 10;
            } else {
               showAlertWithList("Status", " No Message", 3000, 10, subGalleryList);
            }
            break;
         // Same display as showGroupDetail: name before the first newline, members after the last.
         case 12: {
            System.out.println("som v gruplist");
            List t = (List) display.getCurrent();
            this.selectedIndex = t.getSelectedIndex();
            String group = t.getString(this.selectedIndex);

            String delimiter = "\n";
            int pos = group.indexOf(delimiter);
            String groupName = group.substring(0, pos);
            String members = gms40.substringAfterLast(group, delimiter);
            for (int i = groupForm.size() - 1; i >= 0; --i) {
               groupForm.delete(i);
            }
            groupForm.append(new StringItem(null, "Name: " + groupName + "\n"));
            groupForm.append(new StringItem(null, "Members: " + members));
            display.setCurrent(groupForm);
            pending = true;
            break;
         }
         // Copies the selected template into the text box and returns to writing.
         case 13: {
            System.out.println("som v templates");
            pending = true;
            List t = (List) display.getCurrent();
            this.selectedIndex = t.getSelectedIndex();
            String template = t.getString(this.selectedIndex);
            messageTextBox.setString(template);
            display.setCurrent(messageTextBox);
            break;
         }
         // Help topics were appended in the order of SmsTexts.features, so the row index selects
         // the matching entry of SmsTexts.helpTexts.
         case 16:
            pending = true;
            showHelpText(SmsTexts.helpTexts[selectedIndex]);
            break;
         case 17:
            pending = true;
            showSettingsItem(selectedIndex);
            break;
         // Index 0 opens registration with screenState 0; index 1 reads the license file on a
         // worker thread through pendingAction 9.
         case 18:
            pending = true;
            if (selectedIndex == 0) {
               screenState = 0;
               display.setCurrent(registerForm);
            }
            if (selectedIndex == 1) {
               display.setCurrent(openingForm);
               pendingAction = 9;
               Thread t = new Thread(this);
               t.start();
            }
            break;
         default:
            break;
      }
      // pendingAction 1 makes run() load the message with id recordIds[selectedIndex] and pass
      // galleryMode as its pageType.
      if (pending == false) {
         display.setCurrent(openingForm);
         pendingAction = 1;
         Thread t = new Thread(this);
         t.start();
      }
   }

   /**
    * Handles the default commands of items: the Attach Image button and the ring tone group.
    */
   public final void commandAction(Command c, Item item) {
      System.out.println("comand  " +c);
      if (c == insertPictureCommand) {
         showGallery(1);
      } else {
         // runPending makes run() take the play branch whatever lastCommand holds, and
         // melodyPending makes it use the tone selected on screen rather than the saved
         // melodyIndex.
         if (c.equals(playCommand)) {
            System.out.println("somv action item ");
            melodyPending = true;
            runPending = true;
            Thread t = new Thread(this);
            t.start();
         }
      }
   }

   /**
    * Fills messageForm with one message, with a header when detail is set, then appends the images
    * stored for it. Sent messages ("o") keep their time as milliseconds and are formatted here;
    * incoming times are shown as received from the server.
    */
   private void showMessageDetail(boolean detail, String type, String number, String msgID, String sendingGroup, String time, String subject, String message, String recordId) {
      try {
         for (int i = messageForm.size() - 1; i >= 0; i--) {
            messageForm.delete(i);
         }
         if (type.equals("o")) {
            if (detail) {
               StringItem numberItem = new StringItem(null, "To: " + number + "\n");
               numberItem.setFont(smallFont);
               messageForm.append(numberItem);
               messageForm.append(new StringItem(null, "Name: " + msgID + "\n"));
               messageForm.append(new StringItem(null, "Group: " + sendingGroup + "\n"));
               messageForm.append(new StringItem(null, "Time: " + formatTime(Long.parseLong(time)) + "\n"));
               messageForm.append(new StringItem(null, "Subject: " + subject + "\n"));
               messageForm.append(icons[13]);
            }

            StringItem item = new StringItem(null, message);
            item.setFont(smallFont);
            messageForm.append(item);
         } else {
            if (detail) {
               StringItem numberItem = new StringItem(null, "From: " + number + "\n");
               numberItem.setFont(smallFont);
               messageForm.append(numberItem);
               messageForm.append(new StringItem(null, "Name: " + msgID + "\n"));
               messageForm.append(new StringItem(null, "Time: " + time + "\n"));
               messageForm.append(new StringItem(null, "Subject: " + subject + "\n"));
               messageForm.append(icons[13]);
            }
            StringItem item = new StringItem(null, message);
            item.setFont(smallFont);
            messageForm.append(item);
         }
         // append the images attached to this message
         try {
            // Files whose field 1 holds this message id are loaded; loadGallery(11) appends each
            // image to messageForm, scaled to the form width, and a failure leaves only the text.
            fileStore.sortField = 1;
            fileStore.filterField = 1;
            fileStore.setFilter(recordId);
            loadGallery(11);
         } catch (Exception e) {
         }

         display.setCurrent(messageForm);
      } catch (Exception er) {
         System.out.println("Chyba v zobraz mes ");
      }
   }

   /**
    * Replaces the content of the register status form with one message and shows it.
    */
   private void showRegisterStatus(String message) {
      try {
         for (int i = registerStatusForm.size() - 1; i >= 0; i--) {
            registerStatusForm.delete(i);
         }
         registerStatusForm.append(new StringItem(null, message));
         display.setCurrent(registerStatusForm);
      } catch (Exception er) {
         System.out.println("Chyba v zobrazregstav ");
      }
   }

   /**
    * Replaces the content of the status form with one message and shows it; its Back returns to
    * the main menu.
    */
   private void showSendStatus(String message) {
      try {
         for (int i = statusForm.size() - 1; i >= 0; i--) {
            statusForm.delete(i);
         }
         statusForm.append(new StringItem(null, message));
         display.setCurrent(statusForm);
      } catch (Exception er) {
         System.out.println("Chyba v zobrazsendstav ");
      }
   }

   /**
    * Sets every setting to its default, then overwrites them from the stored record. The values
    * are assigned only after the whole record is read, except thumbWidth, so a record that fails
    * partway leaves the other defaults in place.
    */
   private void loadSettings() {
      System.out.println("som v pustil ho alarm ");
      alarmDue = false;
      long cTime = 0;
      serverUrl = "http://203.0.113.10/msgserver/mCmd.aspx";
      backupServerUrl = "http://203.0.113.10/msgserver/mCmd.aspx";
      checkIntervalText = "5";
      feedbackIndex = 0;
      melodyIndex = 0;
      deliveryIndex = 0;
      thumbWidthText = "40";
      nightSetting = 0;
      profileIndex = 0;
      securityIndex = 0;
      thumbWidth = 40;
      try {
         RecordEnumeration re = settingsStore.enumerateRecords();
         try {
            DataInputStream dataIn;
            while (re.hasNextElement()) {
               byte[] record = re.nextRecord();
               ByteArrayInputStream byteIn =
               new ByteArrayInputStream(record);
               dataIn = new DataInputStream(byteIn);
               // Fields are read in the exact order saveSettings writes them; a change to one
               // method needs the same change in the other.
               long time = dataIn.readLong();
               System.out.println("Nacital cas " + time);
               String server = dataIn.readUTF();
               System.out.println("Nacital srver " + server);
               String bckServer = dataIn.readUTF();
               System.out.println("Nacital busrver " + bckServer);
               String checkTime = dataIn.readUTF();
               System.out.println("Nacital refr " + checkTime);
               String feedback = dataIn.readUTF();
               System.out.println("Nacital fedback " + feedback);
               String _melody = dataIn.readUTF();
               System.out.println("Nacital zvn " + _melody);

               String _deliveryIndex = dataIn.readUTF();
               System.out.println("Nacital deli " + _deliveryIndex);
               thumbWidth = Integer.parseInt(dataIn.readUTF(), 10);
               System.out.println("Nacital thw " + thumbWidth);
               String _nightSetting = dataIn.readUTF();
               System.out.println("Nacital noc " + _nightSetting);
               String _profileIndex = dataIn.readUTF();
               System.out.println("Nacital prof " + _profileIndex);
               String _securityIndex = dataIn.readUTF();
               System.out.println("Nacital secur " + _securityIndex);

               serverUrl = server;
               backupServerUrl = bckServer;
               checkIntervalText = checkTime + "";
               feedbackIndex = Integer.parseInt(feedback, 10);
               melodyIndex = Integer.parseInt(_melody, 10);
               deliveryIndex = Integer.parseInt(_deliveryIndex, 10);
               thumbWidthText = thumbWidth + "";
               nightSetting = Integer.parseInt(_nightSetting, 10);
               profileIndex = Integer.parseInt(_profileIndex, 10);
               securityIndex = Integer.parseInt(_securityIndex, 10);
               long c_time = System.currentTimeMillis();
               System.out.println("Cas " + time);
               System.out.println("c_time " + c_time);
               // the application was started by the stored alarm if its time is near
               if (time > c_time) { cTime = time - c_time;
               } else  { cTime = c_time - time;
                       }
               // E.g. an alarm stored for time T and a launch at T + 5000 ms give a distance of
               // 5000, below 20000, so alarmDue is true; a launch a minute off gives false.
               if (cTime < 20000)  alarmDue = true;
               else alarmDue = false;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Exception er) {
         System.out.println("Chyba v pustil ho alarm ");
      }
      System.out.println("pust alarm " + alarmDue);
   }

   /**
    * Deletes and recreates the settings store so it holds exactly one record, then writes the
    * fields in the order loadSettings reads them. cTime is the alarm time from scheduleAlarm, or 0
    * when only the settings change.
    */
   private void saveSettings(long cTime) {
      this.settingsStore.closeStore();
      this.settingsStore.deleteStore("settings");
      this.settingsStore.openStore("settings");
      ByteArrayOutputStream bArrayOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(bArrayOut);
      try {
         dataOut.writeLong(cTime);
         dataOut.writeUTF(serverUrl);
         dataOut.writeUTF(backupServerUrl);
         dataOut.writeUTF(checkIntervalText);
         dataOut.writeUTF(feedbackIndex + "");
         dataOut.writeUTF(melodyIndex + "");
         dataOut.writeUTF(deliveryIndex + "");
         dataOut.writeUTF(thumbWidth + "");
         dataOut.writeUTF(nightSetting + "");
         dataOut.writeUTF(profileIndex + "");
         dataOut.writeUTF(securityIndex + "");
         System.out.println("Zapis cas " + cTime);
         System.out.println("Zapis set_server " + serverUrl);
         System.out.println("Zapis set_bckserver " + backupServerUrl);
         System.out.println("Zapis set_tim " + checkIntervalText);
         System.out.println("Zapis set_cg_fback " + feedbackIndex);
         System.out.println("Zapis set_cg_melody " + melodyIndex);
         System.out.println("Zapis set_cg_retrec " + deliveryIndex);
         System.out.println("Zapis thw " + thumbWidth);
         System.out.println("Pridaj do storage ");
         // The numeric settings are written as decimal text, which loadSettings reads back with
         // Integer.parseInt.
         this.settingsStore.addRecord(bArrayOut);
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            dataOut.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Reads the registration record written by sendRegistration: name, phone, password, email and
    * server-assigned id. registered becomes true only after all five fields are read, so a short
    * or empty record leaves it false.
    */
   private void loadUserInfo() {
      // reads the stored registration data
      try {
         RecordEnumeration re = userInfoStore.enumerateRecords();
         try {
            while (re.hasNextElement()) {
               byte[] record = re.nextRecord();
               ByteArrayInputStream byteIn =
               new ByteArrayInputStream(record);
               DataInputStream dataIn = new DataInputStream(byteIn);
               String name = dataIn.readUTF();
               nameField.setString(name);
               String phone = dataIn.readUTF();
               userPhone = phone;
               phoneField.setString(phone);
               String pasword = dataIn.readUTF();
               userPassword = pasword;
               String email = dataIn.readUTF();
               emailField.setString(email);
               String id = dataIn.readUTF();
               userId = id;
               System.out.println("ID " + userId);
               // With several records each one overwrites the fields, so the last record
               // enumerated wins.
               registered = true;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Exception er) {
         System.out.println("Chyba v jeuzreg ");
      }
   }

   /**
    * Posts msgText followed, when addAttachment is set, by the raw attachment bytes, and reads the
    * whole reply. connected is false on entry and becomes true only after the reply is read to its
    * end, so callers test it to retry on the backup server; an IOException reaches the caller with
    * connected still false.
    */
   private String httpPost(String url, String msgText,
           byte[] attachmentData,
           boolean addAttachment) throws IOException {
      connected = false;
      System.out.println("conectsucces " +connected);
      DataInputStream is = null;
      HttpConnection hc = null;
      DataOutputStream dos = null;
      String newMessage = "";
      int ch;
      String resultString = "";
      try {
         hc = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
         hc.setRequestMethod(HttpConnection.POST);
         dos = hc.openDataOutputStream();
         // getBytes uses the platform's default encoding, so the server must read the text with
         // the same one.
         byte[] msgBytes = msgText.getBytes();
         int bytesLen, i;
         bytesLen = msgBytes.length;
         System.out.println("Posielam data na server");
         for (i = 0; i < bytesLen; i++)
            dos.writeByte(msgBytes[i]); // write bytes onto the stream

         // The attachment follows the text directly; the text ends with the file name and length
         // fields, which tell the server where the image bytes start and how many there are.
         if (addAttachment == true) {
            System.out.println("Posielam attach");
            for (i = 0; i < attachmentData.length; i++) {
               dos.writeByte(attachmentData[i]);
            }
         }

         dos.flush();
         is = new DataInputStream(hc.openInputStream());
         int j = 0;
         serverReply = "";
         System.out.println("Citam data so servera");
         // Each byte becomes one char with a value 0 to 255, so string positions in the reply
         // match byte positions, which parseResponse relies on when it cuts an image of a given
         // length out of the text.
         while ((ch = is.read()) != -1) {
            newMessage += (char) ch;
            j++;
         }
         resultString = newMessage;
         serverReply = resultString;
         connected = true;
         System.out.println("conectsucces " + connected);
         System.out.println("nacital som" + newMessage);
         System.out.println("pocet prij bytov " + j);
      } finally {
         // Closing in finally releases the connection and both streams on success and on failure.
         if (hc != null) {
             hc.close();
         }
         if (is != null) {
             is.close();
         }
         if (dos != null) {
           dos.close();
         }
      }
      return resultString;
   }

   /**
    * Splits a server reply by message_type: 1 registration, 2 sent-message receipt, 3 one incoming
    * message, 4 one group, 5 settings receipt, 6 user detail change. Types 3 and 4 read one item
    * and leave the rest in remainder, so callers pass remainder back in until it runs out. Only
    * types 3 and 4 set parseOk; the result is null for type 3 without a message and for unknown
    * types.
    */
   private String[] parseResponse(String resultString, int message_type) {
      String[] c = null, message_elem = null;
      try {
         // parse the result string
         switch(message_type) {
         case 1:
            System.out.println("Pokus o registraciu");
            c = new String[2];
            System.out.println("Pomoc = " + resultString);
            c[0] = extractField(resultString, "|RegisterID|", "|");
            System.out.println("Param c1 " + c[0]);
            // E.g. "|RegisterID|42|Registration successful..." gives c[0] "42" and remainder
            // "|Registration successful...", so dropping its first character yields the status
            // text.
            c[1] = this.remainder.substring(1);
            System.out.println("Param c2 " + c[1]);
            break;

         // E.g. "|DeliveryMsg|17|Sent|" gives c[0] "17", the id stored with the sent message, and
         // c[1] "Sent", the text shown to the user.
         case 2:
            System.out.println("Send Message");
            c = new String[2];
            System.out.println("Pomoc = " + resultString);
            c[0] = extractField(resultString, "|DeliveryMsg|", "|");
            System.out.println("Send Message");
            c[1] = extractField(remainder, "|", "|");
            break;

         // A message reads "|Message|id|number|name|time|subject|text|file|" and, with an
         // attachment, "length|" and the image bytes. The first field decides whether a message
         // follows; each following extractField call consumes one field from remainder.
         case 3:
            String isNew = null;
            System.out.println("Parse incoming Message");
            isNew = extractField(resultString, "|", "|");
            System.out.println("Is new-" + isNew);

            System.out.println("isnew.length " + isNew.length());
            // An empty first field means the reply had no pipe pair, e.g. "ERROR" after a failed
            // request.
            if (isNew.equals("") || isNew.equals("NoMessage")) {
               System.out.println("poporovnani = null ");
               parseOk = false;
            } else {
               System.out.println("poporovnani <> null ");
               if (isNew.equals("Message")) {
                  // Nine elements in the layout saveMessage writes; element 4, the sending group,
                  // stays empty for incoming messages.
                  message_elem = new String[9];
                  c = message_elem;
                  String senderID = extractField(remainder, "|", "|");
                  message_elem[0] = senderID;
                  // "iz" marks an unread incoming message until loadMessages rewrites it as "i" on
                  // opening.
                  message_elem[1] = "iz";
                  message_elem[2] = extractField(remainder, "|", "|");
                  System.out.println("Navrat 2 = " + message_elem[2]);
                  System.out.println("Zbytok = " + remainder);
                  message_elem[3] = extractField(remainder, "|", "|");
                  System.out.println("Navrat 3 = " + message_elem[3]);
                  // Builds the "From:" line of the summary, one name and comma per message.
                  senderNames += message_elem[3] + ",";
                  message_elem[4] = "";
                  System.out.println("Zbytok = " + remainder);
                  message_elem[5] = extractField(remainder, "|", "|");
                  System.out.println("Navrat 5 = " + message_elem[5]);
                  message_elem[6] = extractField(remainder, "|", "|");
                  System.out.println("Navrat 6 = " + message_elem[6]);
                  message_elem[7] = extractField(remainder, "|", "|");
                  System.out.println("navrat 7 = " + message_elem[7]);

                  // a subject starting with "@" marks a flash message
                  boolean flash = false;
                  // A flash message is stored as already read ("i") with the "@" stripped, and is
                  // also shown on flashForm with its sender and text.
                  if (message_elem[6].equals("")) {
                     flash = false;
                  } else {
                     if (message_elem[6].substring(0, 1).equals("@") == false) {
                        flash = false;
                     } else {
                        System.out.println("wasflash=true;");
                        flashReceived = true;

                        flash = true;
                        message_elem[1] = "i";
                        message_elem[6] = message_elem[6].substring(1);
                        if (newMessageFlag) {
                           flashForm.append(icons[13]);
                        } else {
                           flashForm.append(icons[14]);
                        }
                        StringItem fromItem = new StringItem(null, "From: " + message_elem[3] + "\n");
                        fromItem.setFont(smallFont);
                        flashForm.append(fromItem);

                        flashForm.append(new StringItem(null, message_elem[7] + "\n"));
                     }
                  }

                  // inbox form
                  if (newMessageFlag) {
                     // newMessageFlag flips after each saved message, so rows alternate between
                     // icons[13] and icons[14].
                     resultForm.append(icons[13]);
                  } else {
                     resultForm.append(icons[14]);
                  }
                  resultForm.append(new StringItem(null, "From: " + message_elem[3] + "\n"));
                  resultForm.append(new StringItem(null, "Time: " + message_elem[5] + "\n"));
                  resultForm.append(new StringItem(null, "Subject: " + message_elem[6] + "\n"));
                  resultForm.append(new StringItem(null, message_elem[7] + "\n"));

                  String attachmentFileName = extractField(remainder, "|", "|");
                  System.out.println("ma atach ? = " + attachmentFileName);
                  // The literal "'Filename'" stands for no attachment; any other value is taken as
                  // a file name followed by a length field and the image.
                  if (attachmentFileName.equals("'Filename'")) {
                     message_elem[8] = "n";
                  } else {
                     // attachment: |length| followed by the image bytes
                     try {
                        String bytes_len = extractField(remainder, "|", "|");
                        System.out.println("dlzka " + bytes_len);
                        int len = Integer.parseInt(bytes_len, 10);
                        System.out.println("dlzka int" + len);

                        // remainder still begins with the "|" that closed the length field; e.g.
                        // with length 3 and remainder "|abc|Message|...", the image is "abc" and
                        // remainder becomes "|Message|...", ready for the next message.
                        String image = remainder.substring(1, len + 1);
                        System.out.println("obrazok" + image);
                        remainder = remainder.substring(len + 1);
                        System.out.println("zbytok" + remainder);
                        // getBytes turns the chars back into bytes with the default encoding;
                        // Image.createImage below reads exactly len of them.
                        byte[] imageData = image.getBytes();

                        long time = System.currentTimeMillis();
                        // File id is the current time in milliseconds, the message id links the
                        // image to its message, and the gallery is "Inbox".
                        String[] loc_message_elem = new String[4];
                        loc_message_elem[0] = "" + time;
                        loc_message_elem[1] = senderID;
                        loc_message_elem[2] = "Inbox";
                        loc_message_elem[3] = attachmentFileName;
                        try {
                           Image img = Image.createImage(imageData, 0, len);
                           // Images wider than the message form are scaled to its width for
                           // display; the stored bytes stay at full size.
                           int w = messageForm.getWidth();
                           if (w < img.getWidth()) {
                              img = scaleImage(w, img);
                           }
                           resultForm.append(img);
                           if (flash == true) {
                              flashForm.append(img);
                           }
                        } catch (Exception e) {
                           System.out.println("Neni to obr ");
                        }

                        // A new record (-1); when the file store is full, saveFile marks
                        // unsavedMessage and adds the message id to the e-mail request.
                        if (saveFile(-1, loc_message_elem, imageData, len) == true) {
                           System.out.println("Pridany obrazok ");
                        }

                        message_elem[8] = "y";
                     } catch (Exception e1) {
                        System.out.println("Chyba vo vytvarani obrazku ");
                        message_elem[8] = "n";
                     }
                  }

                  System.out.println("navrat 8 = " + message_elem[8]);
                  System.out.println("zbytok = " + remainder);
                  parseOk = true;
               } else {
                  System.out.println("New mess false ");
                  parseOk = false;
               }
            }
            break;

         // E.g. "|Group|Team|A,B|Group|..." gives c[0] "Team", c[1] "A,B" and remainder
         // "|Group|...", from which the caller's loop reads the next group.
         case 4:
            System.out.println("Parse Get Group");
            c = new String[2];
            System.out.println("Pomoc = " + resultString);
            c[0] = extractField(resultString, "Group|", "|");
            if (c[0].equals("") || c[0].equals("NoGroup")) {
               System.out.println("poporovnani = null ");
               parseOk = false;
            } else {
               parseOk = true;
            }

            String remGroup = remainder;
            c[1] = extractField(remGroup, "|", "|");
            // When the members field has no closing pipe, the members are taken as remainder
            // without its first and last character.
            if (c[1].equals("") && remGroup.length() > 1) {
                c[1] = remGroup.substring(1, remGroup.length() - 1);
            }
            break;

         // Same layout as registration with the tag "|Settings": c[0] is the text before the next
         // pipe and c[1] the rest of the reply after it.
         case 5:
            System.out.println("Pokus o poslanie settings");
            c = new String[2];
            System.out.println("Pomoc = " + resultString);
            c[0] = extractField(resultString, "|Settings", "|");
            System.out.println("Param c1 " + c[0]);
            c[1] = this.remainder.substring(1);
            System.out.println("Param c2 " + c[1]);
            break;

         // Only the value after "|ChangeUserDet|" is returned; remainder keeps the rest.
         case 6:
            c = new String[1];
            System.out.println("Pomoc = " + resultString);
            c[0] = extractField(resultString, "|ChangeUserDet|" , "|");
            break;

         default:
            break;
         }
      } catch(Exception e) {
         System.out.println("Chyba v parsestring ");
      }
      return c;
   }

// returns the text between tag and the next delimiter; the rest is kept in remainder
private String extractField(String source, String tag, String delimiter) {
   // E.g. source "|RegisterID|42|Done" with tag "|RegisterID|" and delimiter "|": the tag ends at
   // 12, the field "42" ends before the pipe at 14, the method returns "42" and leaves remainder
   // "|Done". A missing tag or delimiter returns "" with remainder "".
   System.out.println("skocim do subparse ");
   String concat = null, returnString = "";
   remainder = "";
   int i;
   try {
      // Only the first occurrence of the tag counts; later occurrences stay in remainder for the
      // next call.
      if (source.indexOf(tag) >= 0) {
         System.out.println("msg>0 ");
         i = source.indexOf(tag);
         int j = i + tag.length();
         concat = source.substring(j);
         int end= concat.indexOf(delimiter);
         if (end >= 0) {
            returnString = concat.substring(0, end);
            // remainder starts at the delimiter itself, so a following call with the same tag
            // finds it immediately.
            remainder = source.substring(j + end);
            System.out.println("zbytok " + remainder);
         }
      }
   } catch (Exception e) {
      System.out.println("Chyba v subparse ");
   }
   return returnString;
}


/**
 * Posts the register form, first to serverUrl and on failure to backupServerUrl, and stores the
 * user record only when the server confirms. Returns true only when the confirmation came with an
 * id other than "" and "0".
 */
private boolean sendRegistration(boolean register) {
   boolean newMessage = false;
   lastResult = null;
   System.out.println("Skusam poslat reg info");
   // Fields are separated by "|" and sent without escaping, so a pipe inside an entry shifts the
   // fields the server reads.
   String s = "|Register|" + this.nameField.getString() + "|" + this.phoneField.getString() + "|" + this.passwordField.getString() + "|" + this.emailField.getString() + "|";
   String resultString = "";
   try {
      System.out.println("Pred poslanim dat");
      resultString = httpPost(serverUrl, s, null, false);
   } catch (IOException e) {
      resultString = "ERROR";
   }
   // connected is false after any failure of the first post, including an IOException, so every
   // failure retries once on the backup server.
   if (connected == false) {
      System.out.println("Posielam na zalozny server");
      try {
         resultString = httpPost(backupServerUrl, s, null, false);
      } catch (IOException e) {
         resultString = "ERROR";
         e.printStackTrace();
      }
   }
   System.out.println("Po poslanim dat");
   System.out.println("Resultstring " + resultString);
   String[] message_elem = this.parseResponse(resultString, 1);

   System.out.println("odpoved c1" + message_elem[0]);
   System.out.println("odpoved c2" + message_elem[1]);
   s = message_elem[0];
   lastResult = message_elem[1];
   // Success is recognised only by this exact text; the register status form then loses its Back
   // command, so only Exit remains, as the text asks for a restart.
   if ("Registration successful. Restart application please.".equals(message_elem[1])) {
      registerStatusForm.removeCommand(backToRegisterCommand);
      ByteArrayOutputStream bArrayOut = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(bArrayOut);
      try {
         // The record fields follow the order loadUserInfo reads: name, phone, password, email,
         // id; with an id of "" or "0" no field is written and the method returns false.
         if (s.equals("") || s.equals("0")) {
            newMessage = false;
         } else {
            newMessage = true;
            dataOut.writeUTF(nameField.getString());
            System.out.println("Zapis meno " + nameField.getString());
            dataOut.writeUTF(phoneField.getString());
            System.out.println("Zapis cislo " + phoneField.getString());
            dataOut.writeUTF(passwordField.getString());
            System.out.println("Zapis heslo ");
            dataOut.writeUTF(emailField.getString());
            System.out.println("Zapis email " + emailField.getString());
            System.out.println("odpoved[0] " + s);
            dataOut.writeUTF(s);
            System.out.println("Zapis odpoved " + s);
         }

         System.out.println("Pridaj do storage ");

         userInfoStore.addRecord(bArrayOut);

      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            dataOut.close();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
   return newMessage;
}

/**
 * Posts the composed message with an optional attachment, retrying on the backup server, then
 * stores a sent record whatever the server answered. Returns true when that record was stored; the
 * server's text is left in lastResult for run() to show.
 */
private boolean sendMessage() {
   boolean newMessage = false;
   lastResult = null;
   sentMessageId = null;
   String newMail = "";
   // deliveryIndex 0 is the Yes entry of the delivery report group.
   if (deliveryIndex == 0) {
      newMail = "Notif";
   } else {
      newMail = "NoNotif";
   }

   System.out.println("Skusam poslat Message");
   // Pipes in subject and text become "#|#" so they cannot be mistaken for field separators; the
   // last two fields name and size the image bytes that httpPost appends.
   String s = "|Message|" + userPhone + "|" + userPassword + "|" + toField.getString() + "|" + this.toGroupField.getString() + "|" + replaceAll(this.subjectField.getString(), "|", "#|#") + "|" + replaceAll(this.messageTextBox.getString(), "|", "#|#") + "|" + newMail + "|" + this.attachmentName + "|" + this.attachmentLengthText + "|";
   System.out.println("msg >");
   String resultString = "";

   try {
      System.out.println("conectsucces " +this.connected);
      resultString = httpPost(serverUrl, s, this.attachmentBytes, this.attachmentPending);
   } catch (IOException e) {
      resultString = "ERROR";
   }
   System.out.println("po send post conectsucces " +this.connected);
   if ( !connected) {
      System.out.println("Posielam na zalozny server");
      try {
         resultString = httpPost(backupServerUrl, s, this.attachmentBytes, this.attachmentPending);
      } catch (IOException e) {
         e.printStackTrace();
         resultString = "ERROR";
      }
   }
   System.out.println("Resultstring " + resultString);

   String c [] = null;
   c = parseResponse(resultString, 2);
   System.out.println("odpoved c1" + c[0]);
   sentMessageId = c[0];
   // c[1] is "" when the reply had no receipt, which run() replaces with a server-unavailable
   // notice.
   lastResult = c[1];
   long time = System.currentTimeMillis();

   // The sent record uses the current time as its id and, as milliseconds, as its time, which
   // showMessageDetail and showMessageBody format for "o" records.
   String[] message_elem = new String[9];
   message_elem[0] = "" + time;
   message_elem[1] = "o";
   // The group name stands in as number when only a group was entered.
   if (toField.getString().equals("")) {
      message_elem[2] = toGroupField.getString();
   } else {
      message_elem[2] = toField.getString();
   }

   // The server's delivery id goes into the name field, so the sent list shows "id: text".
   message_elem[3] = sentMessageId;
   message_elem[4] = this.toGroupField.getString();
   message_elem[5] = time + "";
   if (this.subjectField.getString().equals("")) {
      message_elem[6] = "";
   } else {
      // A leading "@" marking a flash message is sent to the server but stripped from the stored
      // subject.
      if (this.subjectField.getString().substring(0, 1).equals("@")) {
         message_elem[6] = this.subjectField.getString().substring(1);
      } else {
         message_elem[6] = this.subjectField.getString();
      }
   }

   message_elem[7] = this.messageTextBox.getString();
   message_elem[8] = "n";

   // Any store failure makes saveMessage return false, which run() reports as undeliverable.
   if (saveMessage(-1, message_elem) == true) {
      newMessage = true;
   }
   return newMessage;
}


/**
 * Asks the server for new messages, stores all messages of the reply and shows a summary, the
 * flash form or the store-full warning; then starts another thread that plays the tone. With
 * nothing new it shows the earlier result or the main menu, or ends the MIDlet when started by the
 * alarm. Returns false in every path.
 */
public final boolean checkNewMessages() {
   lastResult = null;
   String elem[] = null;
   // messageForm is cleared on every call, so it holds only the summary built below.
   for (int i = messageForm.size() - 1; i >= 0; --i) {
      messageForm.delete(i);
   }
   // receivedBatch stays true until a back command clears it, so polls in between add to the same
   // count, sender list, flash form and warning form instead of starting over.
   if (receivedBatch==false){
      flashReceived = false;
      newMessageCount = 0;
      senderNames = "";
      // Base of the e-mail request; saveFile appends "|" and a message id for each image that did
      // not fit the file store.
      emailPayload = "SendEmail|" + this.userPhone + "|" + this.userPassword;
      for (int i = flashForm.size() - 1; i >= 0; --i) {
         flashForm.delete(i);
      }
      for (int i = resultForm.size() - 1; i >= 0; --i) {
         resultForm.delete(i);
      }
      // The warning is prepared on resultForm, but that form is shown only when saveFile marked
      // unsavedMessage during this batch.
      StringItem fromItem = new StringItem(null, "Warning !!!\n New message can't be saved! \n");
      fromItem.setFont(smallFont);
      resultForm.append(fromItem);
      resultForm.append(new StringItem(null, "Please delete some files from gallery and try save it again! \n"));
   }
   String s = null;
   String resultString = "";
   System.out.println("Skusam poslat na server otazocku - mam nieco nove?");
   // The request carries only phone and password; the reply may hold several messages one after
   // another.
   s = "|IsNewMessage|" + this.userPhone + "|" + this.userPassword;
   System.out.println("send string ");

   try {
      resultString = httpPost(serverUrl, s, null, false);
   } catch (IOException e) {
      resultString = "ERROR";
   }
   if ( !connected) {
      System.out.println("Posielam na zalozny server");
      try {
         resultString = httpPost(backupServerUrl, s, null, false);
      } catch (IOException e) {
         e.printStackTrace();
         resultString = "ERROR";
      }
   }

   System.out.println("Resultstring " + resultString);
   // Starts the alternation at true so the first message of a poll gets icons[13].
   newMessageFlag = true;

   String message_elem[] = null;
   message_elem = this.parseResponse(resultString, 3);
   if (parseOk == true) {
      saveMessage(-1, message_elem);
      String concat = null;
      receivedBatch = true;

      newMessageCount = newMessageCount + 1;
      // Flips after each stored message so the next row uses the other icon.
      newMessageFlag = !newMessageFlag;

      // the reply may hold several messages
      while (!remainder.equals("") || !remainder.equals(concat)) {
         // The loop ends only when remainder is "" and concat, the input of this pass, was "" too;
         // after the last message the loop runs once more on an empty string, where extractField
         // finds no field and parseOk turns false.
         concat = remainder;
         elem = this.parseResponse(concat, 3);
         if (parseOk == true) {
            saveMessage(-1, elem);
            newMessageCount = newMessageCount + 1;
            newMessageFlag = !newMessageFlag;
         }
      }
      // screenState 3 makes readCommand and back rebuild the inbox.
      screenState = 3;
      System.out.println("pred if Neulozil ");

      // The warning about an unsaved image takes precedence over the flash form and the summary.
      if (unsavedMessage == true) {
         System.out.println("Neulozil =true");
         display.setCurrent(resultForm);
      } else {
         if (flashReceived == true) {
            display.setCurrent(flashForm);
         } else {
            messageForm.append(new StringItem(null, " \n"));
            messageForm.append(icons[2]);
            messageForm.append(new StringItem(null, " \n"));

            StringItem newMess = new StringItem(null, newMessageCount + " New message(s)! \n");
            newMess.setFont(largeFont);
            messageForm.append(newMess);
            messageForm.append(new StringItem(null, "From: " + senderNames));

            messageForm.removeCommand(backFromMessageCommand);
            messageForm.addCommand(readCommand);
            display.setCurrent(messageForm);
         }
      }
      // run() sees runPending, takes the play branch and plays the saved tone to announce the
      // messages.
      runPending = true;
      Thread t = new Thread(this);
      t.start();
      return false;

   } else {
      try{
         // A start by the user shows results of an earlier poll in this batch if there are any,
         // otherwise the main menu.
         if (alarmDue == false) {
            if (flashReceived == true) {
               display.setCurrent(flashForm);
            } else {
               if (receivedBatch == true) {
                  System.out.println("pridajString Item ");
                  messageForm.append(new StringItem(null, " \n"));
                  messageForm.append(icons[2]);
                  messageForm.append(new StringItem(null, " \n"));
                  System.out.println("pocet_mes " + newMessageCount);
                  StringItem newMess = new StringItem(null, newMessageCount + " New message(s)! \n");
                  newMess.setFont(largeFont);
                  messageForm.append(newMess);
                  messageForm.append(new StringItem(null, "From: " + senderNames));
                  System.out.println("odkoho " + senderNames);
                  display.setCurrent(messageForm);
               } else {
                  display.setCurrent(mainList);
               }
            }
            System.out.println("zobrz hlasku nic nove ");
         } else {
            // Started by the alarm with nothing new: the MIDlet ends, and destroyApp registers the
            // next alarm.
            System.out.println("Ide sa vypnut ");
            destroyApp(true);
            notifyDestroyed();
         }
      } catch (Exception e) {
      }
      return false;
   }
}

/**
 * Requests the user's groups and stores each group of the reply as a record; run() empties the
 * group store before calling it. Returns true when at least the first group was parsed.
 */
private boolean loadGroups() {
   boolean newMessage = false;
   lastResult = null;
   String elem[] = null;

   String s = null;
   String resultString = "";
   System.out.println("|Group|");
   // Same credential layout as the poll request, with the tag "|Group|".
   s = "|Group|" + this.userPhone + "|" + this.userPassword;

   try {
      resultString = httpPost(serverUrl, s, null, false);
   } catch (IOException e) {
      resultString = "ERROR";
   }
   if ( !connected) {
      System.out.println("Posielam na zalozny server");
      try {
         resultString = httpPost(backupServerUrl, s, null, false);
      } catch (IOException e) {
         e.printStackTrace();
         resultString = "ERROR";
      }
   }

   System.out.println("Resultstring " + resultString);

   String message_elem[] = null;
   message_elem = this.parseResponse(resultString, 4);
   if (parseOk == true) {
      saveGroup(message_elem);
      newMessage = true;
      String concat = null;

      while (!remainder.equals("") || !remainder.equals(concat)) {
         // Same exit rule as the message loop: it ends after one pass over an empty remainder.
         concat = remainder;
         elem = this.parseResponse(concat, 4);
         if (parseOk == true) {
            saveGroup(elem);
         }
      }
   }
   return newMessage;
}

/**
 * Posts the target device setting and shows the server's answer, or a notice when none came, in an
 * alert returning to the settings list with screenState 17. Returns false in every path.
 */
private boolean sendSettings() {
   boolean newMessage = false;
   lastResult = null;

   System.out.println("Skusam poslat nastavenia feedbacku?");
   String feedback = "Phone";
   // feedbackIndex 0 is Phone; any other index sends Email.
   if (feedbackIndex != 0) {
      feedback = "Email";
   }

   String s = "|Settings|" + userPhone + "|" + userPassword + "|" + feedback;

   System.out.println("posielam ");

   String resultString = "";

   try {
      resultString = httpPost(serverUrl, s, null, false);
   } catch (IOException e) {
      resultString = "ERROR";
   }
   if ( !connected) {
      System.out.println("Posielam na zalozny server");
      try {
         resultString = httpPost(backupServerUrl, s, null, false);
      } catch (IOException e) {
         e.printStackTrace();
         resultString = "ERROR";
      }
   }

   System.out.println("Resultstring " + resultString);
   String message_elem[] = null;
   message_elem = this.parseResponse(resultString, 5);
   System.out.println("zobrz hlasku ulozene na server ");
   // c[1] is null when the reply had no "|Settings" tag, see parseResponse.
   if (message_elem[1] == null) {
      message_elem[1] = "SMS Server is not available. Try later";
   }

   // Both branches show the server's text; the success text is named only to compare it.
   if (message_elem[1].equals("Setting send successfully")) {
      showAlertWithList("Status", "Setting send successfully", 3000, 17, settingsList);
   } else {
      showAlertWithList("Status", message_elem[1], 3000, 17, settingsList);
   }
   return newMessage;
}

/**
 * Posts the emailPayload prepared during the last poll, asking the server to e-mail messages whose
 * images did not fit the file store, and reports the outcome in an alert returning to resultForm.
 */
private boolean sendEmail() {
   boolean newMessage = false;
   lastResult = null;

   System.out.println("som v send to Email");
   System.out.println("Posielam ");

   String resultString = "";

   try {
      resultString = httpPost(serverUrl, emailPayload, null, false);
   } catch (IOException e) {
      resultString = "ERROR";
   }
   if ( !connected) {
      System.out.println("Posielam na zalozny server");
      try {
         resultString = httpPost(backupServerUrl, emailPayload, null, false);
      } catch (IOException e) {
         e.printStackTrace();
         resultString = "ERROR";
      }
   }

   System.out.println("Resultstring " + resultString);

   // The warning state is cleared whether or not the post succeeded.
   this.unsavedMessage = false;
   if (connected) {
      showAlertWithForm("Status", "Message was send to Email", 3000, 15, resultForm);
   } else {
      showAlertWithForm("Status", "SMS Server is not available. Try later", 3000, 15, resultForm);
   }
   return newMessage;
}

/**
 * Writes the nine fields in the layout described at messageStore; -1 adds a new record, any other
 * value replaces the record with that id in place. Returns false when writing or storing throws.
 */
private boolean saveMessage(int loc_recordId, String[] message_elem) {
   boolean added = false;
   ByteArrayOutputStream bArrayOut = new ByteArrayOutputStream();
   DataOutputStream dataOut = new DataOutputStream(bArrayOut);
   try {
      dataOut.writeUTF(message_elem[0]);
      System.out.println("Zapis msgID " + message_elem[0]);
      dataOut.writeUTF(message_elem[1]);
      System.out.println("Zapis in/out " + message_elem[1]);
      dataOut.writeUTF(message_elem[2]);
      System.out.println("Zapis S/R cislo " + message_elem[2]);
      dataOut.writeUTF(message_elem[3]);
      System.out.println("Zapis adresatove meno " + message_elem[3]);
      dataOut.writeUTF(message_elem[4]);
      System.out.println("Zapis poslat grupe " + message_elem[4]);

      dataOut.writeUTF(message_elem[5]);
      System.out.println("Zapis time " + message_elem[5]);

      // Concatenation turns a null subject into the text "null" instead of letting writeUTF throw.
      dataOut.writeUTF(message_elem[6] + "");
      System.out.println("Zapis subj " + message_elem[6]);
      dataOut.writeUTF(message_elem[7]);
      System.out.println("Zapis msg " + message_elem[7]);
      dataOut.writeUTF(message_elem[8]);
      System.out.println("Zapis has attach " + message_elem[8]);

      System.out.println("Pridaj do storage messages spravu");

      if (loc_recordId == -1) {
         messageStore.addRecord(bArrayOut);
      } else {
         messageStore.updateRecord(loc_recordId, bArrayOut);
      }

      added = true;
   } catch (Exception e) {
      e.printStackTrace();
   } finally {
      try {
         dataOut.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   return added;
}

/**
 * Adds one group record of name and members; returns false when writing or storing throws.
 */
private boolean saveGroup(String[] message_elem) {
   boolean added = false;
   ByteArrayOutputStream bArrayOut = new ByteArrayOutputStream();
   DataOutputStream dataOut = new DataOutputStream(bArrayOut);
   try {
      dataOut.writeUTF(message_elem[0]);
      System.out.println("Nazov grupy " + message_elem[0]);
      dataOut.writeUTF(message_elem[1]);
      System.out.println("Clenovia " + message_elem[1]);

      System.out.println("Pridaj do storage grups grupu");

      groupStore.addRecord(bArrayOut);

      added = true;
   } catch (Exception e) {
      e.printStackTrace();
   } finally {
      try {
         dataOut.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   return added;
}


/**
 * Requires password and confirmation to match and name, phone, email and password to be non-empty;
 * a failure shows an alert returning to the register form with screenState 0.
 */
private boolean validateRegistration() {
   boolean passwd = false;
   String password = null, confirmPassword = null, name = null, phone = null, email = null;
   password = this.passwordField.getString();
   confirmPassword = this.confirmPasswordField.getString();
   // E.g. two empty password fields are equal, so the emptiness check below is what rejects them.
   if (password.equals(confirmPassword)) {
      passwd = true;
      System.out.println("Passwords are same");
      name = this.nameField.getString();
      phone = this.phoneField.getString();
      email = this.emailField.getString();
      if (name.equals("") || phone.equals("") || email.equals("")
              || this.passwordField.getString().equals("")) {
         passwd = false;
         showAlertWithForm("Error", "Please fill all fields", 3000, 0, registerForm);
         System.out.println("Input Validation failure");
      } else {
         System.out.println("Registration information is OK");
         passwd = true;
      }
   } else {
      showAlertWithForm("Error", "Password are not the same", 3000, 0, registerForm);
   }
   return passwd;
}

/**
 * At least one of number and group must be given; the subject may stay empty.
 */
private boolean validateRecipient() {
   boolean toWho = false;
   String to = "", toGroup = "";
   to = toField.getString();
   toGroup = toGroupField.getString();

   if (to.equals("") && toGroup.equals("")) {
      System.out.println("Input Validation failure");
      toWho = false;
   } else {
      System.out.println("Input Validation success");
      toWho = true;
   }
   return toWho;
}

/**
 * Enumerates the message store under the filter the caller set, rebuilding inboxList with one row
 * per record. pageType decides the rest: 1 flat list with message commands, 0 or 5 open the
 * message, 2 forward, 3 reply, 6 and 7 grouped counts with group commands. The per-record actions
 * run for each record enumerated, so callers of 0, 2, 3 and 5 filter on field 0 by one message id.
 */
private void loadMessages(int pageType) {
   int countMess = 0;
   String oldName = "";
   String endGrp = "message";
   String[] message_elem = new String[9];
   recordsFound = false;
   int location = 0;
   recordIds = null;
   RecordEnumeration re = null;
   // Records come back in the order the helper's sortField gives; the grouping cases need equal
   // names or subjects to be adjacent.
   re = messageStore.enumerateRecords();

   if (null != re) {
      // Sized by the record count; rows of the grouped views leave their slots null.
      recordIds = new String[re.numRecords()];

      for (int i = inboxList.size() - 1; i >= 0; i--) {
         inboxList.delete(i);
      }

      try {
         while (re.hasNextElement()) {

            byte[] record = re.nextRecord();
            ByteArrayInputStream byteIn =
            new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);

            recordsFound = true;
            location = location + 1;
            String senderID = dataIn.readUTF();
            String messageType = dataIn.readUTF();
            String address = dataIn.readUTF();
            String addressName = dataIn.readUTF();
            String sendingGroup = dataIn.readUTF();
            String time = dataIn.readUTF();
            String subject = dataIn.readUTF();
            String message = dataIn.readUTF();
            String hasAttachment = dataIn.readUTF();

            // "o" and "iz" rows use icons[2], or [11] with an attachment; other incoming rows use
            // icons[0], or [12] with an attachment.
            int imageIndex = 12;

            if (messageType.equals("o") || messageType.equals("iz")) {
               if (hasAttachment.equals("n")) {
                  imageIndex = 2;
               } else {
                  imageIndex = 11;
               }
            } else {
               if (hasAttachment.equals("n")) {
                  imageIndex = 0;
               } else {
                  imageIndex = 12;
               }
            }
            // Grouped views list counts instead of messages, so only the other pageTypes append
            // message rows and record ids.
            if (pageType != 7 && pageType != 6) {
               inboxList.append(addressName + ": " + message, icons[imageIndex]);
               recordIds[location - 1] = senderID;
            }

            // A failure for one record is caught here, so the remaining records are still listed.
            try {
               switch(pageType) {
               case 3:
                  messageTextBox.setString("");
                  toField.setString(address);
                  subjectField.setString(subject);
                  display.setCurrent(messageTextBox);
                  break;
               case 2:
                  messageTextBox.setString(message);
                  subjectField.setString(subject);
                  display.setCurrent(recipientForm);
                  break;
               case 0:
                  {
                     // An unread message is rewritten as "i" at its own record id, so it shows as
                     // read next time.
                     this.currentRecordId = senderID;
                     // an unread message becomes read once opened
                     if (messageType.equals("iz")) {
                        message_elem[0] = senderID;
                        message_elem[1] = "i";
                        message_elem[2] = address;
                        message_elem[3] = addressName;
                        message_elem[4] = sendingGroup;
                        message_elem[5] = time;
                        message_elem[6] = subject;
                        message_elem[7] = message;
                        message_elem[8] = hasAttachment;

                        saveMessage(lastRecordId(messageStore, senderID, 0), message_elem);
                     }
                     showMessageDetail(false, messageType, address, addressName, sendingGroup, time, subject, message, senderID);
                     break;
                  }
               // Same as 0 but with the detail header: number, name, group, time and subject.
               case 5:
                  {
                     this.currentRecordId = senderID;
                     if (messageType.equals("iz")) {
                        message_elem[0] = senderID;
                        message_elem[1] = "i";
                        message_elem[2] = address;
                        message_elem[3] = addressName;
                        message_elem[4] = sendingGroup;
                        message_elem[5] = time;
                        message_elem[6] = subject;
                        message_elem[7] = message;
                        message_elem[8] = hasAttachment;
                        saveMessage(lastRecordId(messageStore, senderID, 0), message_elem);
                     }

                     showMessageDetail(true, messageType, address, addressName, sendingGroup, time, subject, message, senderID);
                     break;
                  }
               // Counts runs of equal names and appends a row when a run ends. E.g. names A, A, B:
               // the second A raises the count to 2, B appends "A (2 messages)", and B being the
               // last record also appends "B (1 message)".
               case 6:
                  {
                     if (addressName.equals(oldName)) {
                        oldName = addressName;
                        countMess++;
                        if (countMess > 1) {
                           endGrp = "messages";
                        } else {
                           endGrp = "message";
                        }
                        if ((location == re.numRecords())) {
                           inboxList.append(oldName + " (" + countMess + " " + endGrp + ")", icons[1]);
                        }
                     } else {
                        if (countMess != 0) {
                           if (countMess > 1) {
                              endGrp = "messages";
                           } else {
                              endGrp = "message";
                           }
                           inboxList.append(oldName + " (" + countMess + " " + endGrp + ")", icons[1]);
                        }

                        if (location == re.numRecords()) {
                           countMess = 1;
                           endGrp = "message";
                           inboxList.append(addressName + " (" + countMess + " " + endGrp + ")", icons[1]);
                        }
                        countMess = 1;
                        oldName = addressName;
                     }
                  }
                  break;

               // Same counting by subject; an empty subject counts as "(No Subject)" but never
               // gets a row.
               case 7:
                  {
                     boolean noSubject = false;
                     if (subject.equals("")) {
                        subject = "(No Subject)";
                        noSubject = true;
                     }
                     if (subject.equals(oldName)) {
                        oldName = subject;
                        countMess++;
                        if (countMess > 1) {
                           endGrp = "messages";
                        } else {
                           endGrp = "message";
                        }
                        if ((location == re.numRecords()) && !noSubject) {
                           inboxList.append(oldName + " (" + countMess + " " + endGrp + ")", icons[0]);
                        }
                     } else {
                        if (countMess != 0) {
                           if (countMess > 1) {
                              endGrp = "messages";
                           } else {
                              endGrp = "message";
                           }
                           if ( !oldName.equals("(No Subject)")) {
                              inboxList.append(oldName + " (" + countMess + " " + endGrp + ")", icons[0]);
                           }
                        }

                        if ((location == re.numRecords())) {
                           countMess = 1;
                           endGrp = "message";
                           if ( !noSubject) {
                              inboxList.append(subject + " (" + countMess + " " + endGrp + ")", icons[0]);
                           }
                        }
                        countMess = 1;
                        oldName = subject;
                     }
                  }
                  break;
               default:
                  break;
               }
            } catch (Exception e) {
               System.out.println("Chyba v actualize ");
            }
         }

         // setInboxCommands(1) removes the group commands; adding a command already present leaves
         // it once.
         if (pageType==1){
            setInboxCommands(1);
            inboxList.addCommand(forwardCommand);
            inboxList.addCommand(replyCommand);
            inboxList.addCommand(deleteMessageCommand);
            inboxList.addCommand(openCommand);
            inboxList.addCommand(openDetailsCommand);
            inboxList.addCommand(backToInboxCommand);
            inboxList.setCommandListener(this);
         }
         // setInboxCommands(0) removes the message commands before the group commands are added.
         if ((pageType==6) || (pageType==7)){
            setInboxCommands(0);
            inboxList.addCommand(openGroupCommand);
            inboxList.addCommand(backToInboxCommand);
            inboxList.setCommandListener(this);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}

/**
 * Shows every message under the filter set by openMessageGroup in one scrolling form. The first
 * record adds a header: the subject when grouped by subject, the sender name when grouped by
 * sender (screenState 5 or 7); each message follows with its time and, for subject groups, the
 * name.
 */
private void showMessageBody() {
   int location = 0;
   RecordEnumeration re = null;
   re = messageStore.enumerateRecords();

   if (null != re) {
      for (int i = messageForm.size() - 1; i >= 0; i--) {
         messageForm.delete(i);
      }
   }

   try {
      while (re.hasNextElement()) {
         byte[] record = re.nextRecord();
         ByteArrayInputStream byteIn =
         new ByteArrayInputStream(record);
         DataInputStream dataIn = new DataInputStream(byteIn);

         recordsFound = true;
         location = location + 1;

         dataIn.readUTF();
         String messageType = dataIn.readUTF();
         dataIn.readUTF();
         String contactName = dataIn.readUTF();
         dataIn.readUTF();
         String receivedMessageTime = dataIn.readUTF();
         String subject = dataIn.readUTF();
         String message = dataIn.readUTF();

         // The header is taken from the first record only; for a filtered group all records share
         // it.
         if (location == 1) {
            if (screenState!=5 && screenState!=7) {
               StringItem subjectItem = new StringItem(null, "Subject: " + subject + "\n");
               subjectItem.setFont(smallFont);
               messageForm.append(subjectItem);
               messageForm.append(new StringItem(null, "    \n"));
            } else {
               StringItem fromItem = new StringItem(null, "From: " + contactName + "\n");
               fromItem.setFont(smallFont);
               messageForm.append(fromItem);
               messageForm.append(new StringItem(null, "    \n"));
            }
         }
         // Outgoing "o" times are milliseconds and are formatted; incoming times are shown as
         // received.
         if (screenState!=5 && screenState!=7) {
            if (messageType.equals("o") == false) {
               messageForm.append(new StringItem(null, receivedMessageTime + "\n"));
            } else {
               messageForm.append(new StringItem(null, formatTime(Long.parseLong(receivedMessageTime)) + "\n"));
            }
            messageForm.append(new StringItem(null, "Name: " + contactName + "\n"));
            StringItem messageItem = new StringItem(null, message + "\n");
            messageItem.setFont(smallFont);
            messageForm.append(messageItem);
            messageForm.append(new StringItem(null , "   \n"));
         } else {
            if (messageType.equals("o") == false) {
               messageForm.append(new StringItem(null, receivedMessageTime + "\n"));
            } else {
               messageForm.append(new StringItem(null, formatTime(Long.parseLong(receivedMessageTime)) + "\n"));
            }
            StringItem messageItem = new StringItem(null, message + "\n");
            messageItem.setFont(smallFont);
            messageForm.append(messageItem);
            messageForm.append(new StringItem(null, "    \n"));
         }
      }
   } catch (Exception e) {
      e.printStackTrace();
   }

   this.display.setCurrent(messageForm);
}

/**
 * Deletes every record the store helper enumerates after the string argument is set as filter
 * value and the int argument as filter field. Returns false in every case.
 */
private static boolean clearStore(RecordStoreHelper store, String filterField, int sortField) {
   store.filterField = sortField;
   System.out.println("nastav col > " + sortField);
   store.setFilter(filterField);
   System.out.println("nastav pref > " + filterField);
   RecordEnumeration re = null;
   re = store.enumerateRecords();
   if (re != null) {
      try {
         while (re.hasNextElement()) {
            int recID;
            recID = re.nextRecordId();
            if (recID > 0) {
               store.deleteRecord(recID);
               System.out.println("zmazal som zaz. " + recID);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
   return false;
}

/**
 * Returns the id of the last record enumerated under the given filter value on field sortField, or
 * -1 when none matches. The filter stays set on the helper afterwards, so the caller's next query
 * must set its own.
 */
private static int lastRecordId(RecordStoreHelper store, String filterPrefix, int sortField) {
   int position = -1;
   store.filterField = sortField;
   System.out.println("nastav col > " + sortField);
   store.setFilter(filterPrefix);
   System.out.println("nastav pref > " + filterPrefix);
   RecordEnumeration re = null;
   re = store.enumerateRecords();
   if (re != null) {
     try {
        while (re.hasNextElement()) {
           // Only the last id is kept; with duplicate values the earlier matching records are
           // skipped.
           position = re.nextRecordId();
        }
        System.out.println("actualna poz > " + position);
     } catch (Exception ex) {
        ex.printStackTrace();
     }
   }

   return position;
}

/**
 * Worker body started by every new Thread(this). It runs, in order, the play, settings, e-mail,
 * registration, poll or group, and send branches chosen by lastCommand, then any pendingAction,
 * and polls when no command and no job were given. Exceptions are printed and end the thread.
 */
public final void run() {
   // runPending forces the play branch even though another command may be in lastCommand.
   if (runPending == true) {
      lastCommand = playCommand;
   }
   try {
      System.out.println("comand" + lastCommand);
      if (lastCommand == playCommand) {
         runPending = false;
         // A local copy, so a tone tried on the settings page does not change the saved
         // melodyIndex.
         int melodyIndex = this.melodyIndex;
         if (melodyPending) {
            try {
               melodyIndex = ringToneGroup.getSelectedIndex();
               System.out.println("mam kt" + melodyIndex);
               melodyPending = false;
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
         playMelody(melodyIndex);
      }

      if (lastCommand == sendSettingsCommand) {
         sendSettings();
      }

      if (lastCommand == sendEmailCommand) {
         sendEmail();
      }

      // Both register commands validate the form first; an invalid form shows its alert and posts
      // nothing.
      if (lastCommand == sendRegistrationCommand) {
         if (validateRegistration()) {
            if (sendRegistration(false)) {
               showRegisterStatus(lastResult);
               System.out.println("Registration information is OK");
            } else {
               showRegisterStatus("Your registration was not successfully completed!!! Try Again");
               System.out.println("Registration information is wrong");
            }
         }
      }
      if (lastCommand == registerCommand) {
         if (validateRegistration()) {
            if (sendRegistration(true)) {
               showRegisterStatus(lastResult);
               System.out.println("Registration information is OK");
            } else {
               showRegisterStatus("Your registration was not successfully completed!!! Try Again");
               System.out.println("Registration information is wrong");
            }
         }
      }
      // The poll and the group reload exclude each other through this else.
      if (lastCommand == getSmsCommand) {
         checkNewMessages();
      } else {
         if (lastCommand == executeCommand) {
            // The group store is emptied before the reload, so the list holds exactly the groups
            // of this reply.
            if (basicCommandsGroup.getSelectedIndex()==1){
               groupStore.closeStore();
               groupStore.deleteStore("groups");
               groupStore.openStore("groups");
               if (loadGroups())
                  showAlertWithList("Status", "Groups were loaded", 3000, 1, mainList);
               else
                  showAlertWithList("Status", " No Groups Loaded", 3000, 1, mainList);
            }
         }
      }

      if (lastCommand == sendMessageCommand) {
         if (validateRecipient()) {
            // A server URL without ":" cannot name a scheme such as http:, so sending is refused
            // before any connection is tried.
            if (serverUrl.indexOf(":")>-1){
               if (sendMessage()) {
                  if (lastResult.equals("")) {
                     lastResult = "SMS Server is not available. Try later";
                  }
                  showAlertWithList("Status", lastResult, 3000, 1, mainList);
                  System.out.println("Sprava zo servera " + serverReply);
                  // After a stored send the attached thumbnail and its data are cleared, so the
                  // next message starts without an attachment.
                  if (attachmentPending == true) {
                     recipientForm.delete(recipientForm.size() - 1);
                     attachmentPending = false;
                     attachmentBytes = null;
                     attachmentName = "";
                     attachmentLengthText = "";
                  }
               } else {
                  showSendStatus("Your message can't be delivered!!!");
                  System.out.println("Your message can't be delivered!!!");
               }
            } else {
               Alert alert = new Alert("Error",
                                       "Wrong server settings, please check it out !!!",
                                       null,
                                       AlertType.INFO);

               showAfterPendingScreen(alert, recipientForm);
            }
         } else {
            Alert alert = new Alert("Error",
                                    "No recipient selected.",
                                    null,
                                    AlertType.INFO);

            showAfterPendingScreen(alert, recipientForm);
         }
      }
      if (pendingAction != 0) {
         switch(pendingAction) {
         case 1:
            messageStore.filterField = 0;
            // recordIds belongs to the list the selection came from, since navigate runs before
            // any reload.
            messageStore.setFilter(recordIds[selectedIndex]);
            loadMessages(galleryMode);
            break;
         case 2:
            showInbox();
            break;
         case 3:
            showSent();
            break;
         case 4:
            showGroupBySender();
            break;
         case 5:
            showGroupBySubject();
            break;
         case 9:
            licenseForm.append(readLicense());
            display.setCurrent(licenseForm);
            break;
         default:
            break;
         }
         pendingAction = 0;
      }

      // started by the timer: check for new messages
      if (lastCommand == null && pendingAction == 0) {
         // The alarm branch of startApp starts this thread before any command is handled, so
         // lastCommand is still null here.
         checkNewMessages();
      }
   } catch(Exception e) {
      e.printStackTrace();
   }
}


// MicroEmulator shows an alert at once but a screen set just before it only later, which then covers
// the alert; queued behind that screen, the alert comes after it
private void showAfterPendingScreen(final Alert alert, final Displayable next) {
   display.callSerially(new Runnable() {
      public void run() {
         display.setCurrent(alert, next);
      }
   });
}

/**
 * screenState is set before the alert, so selections on the screen shown after it go through
 * navigate with that state.
 */
private void showAlertWithForm(String heading, String text, int duration, int screen, Form next) {
   Alert alert = new Alert(heading,
                            text,
                            null, AlertType.INFO);
   alert.setTimeout(duration);
   screenState = screen;
   showAfterPendingScreen(alert, next);
}
/**
 * Same as showAlertWithForm for a List as the next screen.
 */
private void showAlertWithList(String heading, String text, int duration, int screen, List next) {
   Alert alert = new Alert(heading,
                            text,
                            null, AlertType.INFO);
   alert.setTimeout(duration);
   screenState = screen;
   showAfterPendingScreen(alert, next);
}
/**
 * Without a next screen the alert returns, after its timeout, to the screen that was current.
 */
private void showAlert(String heading, String text, int duration) {
   Alert alert = new Alert(heading,
                            text,
                            null, AlertType.INFO);
   alert.setTimeout(duration);

   display.setCurrent(alert);
}

/**
 * 0 removes the commands of the flat lists; any other value removes the commands of the grouped
 * views. Removing a command that is not present has no effect.
 */
private void setInboxCommands(int position) {
   System.out.println("Som v odpalcom " + position);

   if (position == 0) {
      inboxList.removeCommand(forwardCommand);
      inboxList.removeCommand(replyCommand);
      inboxList.removeCommand(deleteMessageCommand);
      inboxList.removeCommand(openCommand);
      inboxList.removeCommand(openDetailsCommand);
      inboxList.removeCommand(backToInboxCommand);
   } else {
      inboxList.removeCommand(openGroupCommand);
      inboxList.removeCommand(backToInboxCommand);
   }
}

/**
 * true removes forward, reply and delete from messageForm, false adds them; the grouped views use
 * the form without them.
 */
private static void setMessageCommands(boolean set) {
   if (set == true) {
      messageForm.removeCommand(forwardCommand);
      messageForm.removeCommand(replyCommand);
      messageForm.removeCommand(deleteMessageCommand);
   } else {
      messageForm.addCommand(forwardCommand);
      messageForm.addCommand(replyCommand);
      messageForm.addCommand(deleteMessageCommand);
   }
}

/**
 * E.g. "Team (2 messages)" gives "Team", used as filter value on field prefixColumn, 3 for sender
 * or 6 for subject, before all matching messages are shown.
 */
private void openMessageGroup(String sender_name, int prefixColumn) {
   String delimiter = " (";
   // The label must contain " ("; the grouped rows built by loadMessages always do.
   String s = sender_name.substring(0, sender_name.indexOf(delimiter));
   messageStore.filterField = prefixColumn;
   messageStore.sortField = 0;
   System.out.println(s);

   messageStore.setFilter(s);

   showMessageBody();
}

/**
 * Writes one file record; -1 adds a new record, any other value replaces that record in place.
 * Returns true whenever writing did not throw, including when the store was full.
 */
private boolean saveFile(int loc_recordId, String[] message_elem, byte[] individualFile, int fileLength) {
   boolean added = false;
   ByteArrayOutputStream bArrayOut = new ByteArrayOutputStream();
   DataOutputStream dataOut = new DataOutputStream(bArrayOut);
   try {
      dataOut.writeUTF(message_elem[0]);
      System.out.println("Zapis FileID " + message_elem[0]);
      dataOut.writeUTF(message_elem[1]);
      System.out.println("Zapis MessageID " + message_elem[1]);
      dataOut.writeUTF(message_elem[2]);
      System.out.println("Galery " + message_elem[2]);
      dataOut.writeUTF(message_elem[3]);
      System.out.println("FileName " + message_elem[3]);
      // The int length before the bytes tells loadGallery how many bytes to read back.
      dataOut.writeInt(fileLength);
      System.out.println("FileLength " + fileLength);
      dataOut.write(individualFile, 0, individualFile.length);
      System.out.println("Pridaj do File storage file");
      // addRecord reports whether the record was added; the existing comment below covers the
      // false case.
      if (loc_recordId == -1) {
         if ( !fileStore.addRecord(bArrayOut)) {
            // the store is full: the message is offered to be sent to e-mail instead
            this.emailPayload += ("|" + message_elem[1]);
            this.unsavedMessage = true;
            fileStore.closeStore();
            fileStore.openStore("files");
         }
      } else {
         fileStore.updateRecord(loc_recordId, bArrayOut);
      }

      added = true;
   } catch (Exception e) {
      e.printStackTrace();
   } finally {
      try {
         dataOut.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   return added;
}

//GALLERY
private void loadGallery(int pageType) {
   // Enumerates the file store under the filter the caller set. pageType 8 builds the gallery
   // overview with counts; every other page decodes each image, makes a thumbnail and appends it
   // to subGalleryList, and 10 opens the image on a canvas, 11 appends it to messageForm, 12 fills
   // the edit form.
   System.out.println("som v nutri ");
   int location = 0;
   String oldName = "";
   String endGrp = "image";
   int countMess = 0;
   recordsFound = false;
   RecordEnumeration re = null;
   System.out.println("pred enumerat ");
   re = fileStore.enumerateRecords();

   if (null != re) {
      System.out.println("enum <>0 ");
      // Both arrays are sized by the record count and filled in enumeration order, matching the
      // list rows.
      recordIds = new String[re.numRecords()];
      galleryImages = new Image[re.numRecords()];
      System.out.println("pred ifom ");
      // Only the list this call fills is cleared.
      if (pageType == 9) {
         System.out.println("mazem subgalist ");
         for (int i = subGalleryList.size() - 1; i >= 0; i--) {
            subGalleryList.delete(i);
         }
      } else {
         System.out.println("mazem galist ");
         for (int i = galleryList.size() - 1; i >= 0; i--) {
            galleryList.delete(i);
         }
      }

      System.out.println("pred try ");
      try {
         System.out.println("pred while ");
         while (re.hasNextElement()) {
            byte[] record = re.nextRecord();
            ByteArrayInputStream byteIn =
            new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            recordsFound = true;
            location = location + 1;

            String fileID = dataIn.readUTF();
            String messageID = dataIn.readUTF();
            String galery = dataIn.readUTF();
            String fileName = dataIn.readUTF();
            int length = dataIn.readInt();
            byte[] imageData = new byte[length];
            dataIn.read(imageData, 0, imageData.length);
            System.out.println("mam nacitane data " + location);
            // The generic icon stays for pages that do not decode the image.
            galleryImages[location - 1] = icons[8];
            System.out.println("Flag!=C_GRPBYGAL " + pageType);
            // The overview does not decode images, keeping it fast for large stores.
            if (pageType != 8) {
               String photoString = fileName + "  (" + length + " [Bytes])";

               recordIds[location - 1] = fileID;

               Image img = null;
               img = Image.createImage(imageData, 0, imageData.length);
               // The opened image becomes the attachment candidate, so Insert on the canvas can
               // attach it without another load.
               if (pageType == 10) {
                  if (img != null) {
                     this.attachmentBytes = imageData;
                     this.attachmentName = fileName;
                     this.attachmentLengthText = "" + length;
                     imageCanvas = new ImagePanCanvas(img);
                     imageCanvas.addCommand(backFromImageCommand);
                     imageCanvas.addCommand(insertImageCommand);
                     imageCanvas.setCommandListener(this);
                     display.setCurrent(imageCanvas);
                  } else {
                     Alert alert = new Alert("Application error",
                                             "Unable to create image.",
                                             null, AlertType.ERROR);

                     display.setCurrent(alert);
                  }
               }

               // The file id and message id are kept so the save branch can rewrite this record
               // with the same keys.
               if (pageType == 12) {
                  if (img != null) {
                     this.attachmentBytes = imageData;
                     this.attachmentName = fileName;
                     this.attachmentLengthText = "" + length;
                     this.editRecordId = fileID;
                     this.editSenderName = messageID;
                     fileNameField.setString(fileName);
                     galleryField.setString(galery);
                     display.setCurrent(editPropertiesForm);
                  } else {
                     Alert alert = new Alert("Application error",
                                             "Unable to create image.",
                                             null, AlertType.ERROR);

                     display.setCurrent(alert);
                  }
               }
               // Images wider than the message form are scaled down to its width before being
               // appended.
               if (pageType == 11) {
                  if (img != null) {
                     int w = messageForm.getWidth();
                     if (w < img.getWidth()) {
                        img = scaleImage(w, img);
                     }
                     messageForm.append(img);
                  }
               }

               // E.g. with thumbWidth 40 a 200 × 150 image becomes a 40 × 30 thumbnail; images no
               // wider than 40 are used as they are.
               if (img.getWidth() > thumbWidth) {
                  Image thumb = null;
                  thumb = scaleImage(thumbWidth, img);
                  galleryImages[location - 1] = thumb;
               } else {
                  galleryImages[location - 1] = img;
               }

               // Every decoded record goes into subGalleryList, also on pages 10 to 12, so the
               // list reflects the last load.
               subGalleryList.append(photoString, galleryImages[location - 1]);
            }

            try {
               switch(pageType) {
               // Same run counting as the grouped message views, relying on sort field 2 to put
               // equal gallery names next to each other.
               case 8:
                  if (galery.equals(oldName)) {
                     oldName = galery;
                     countMess++;
                     if (countMess > 1) {
                        endGrp = "images";
                     } else {
                        endGrp = "image";
                     }
                     if ((location == re.numRecords())) {
                        galleryList.append(oldName + " ( " + countMess + " " + endGrp + " )", galleryImages[location - 1]);
                     }
                  } else {
                     if (countMess != 0) {
                        if (countMess > 1) {
                           endGrp = "images";
                        } else {
                           endGrp = "image";
                        }
                        galleryList.append(oldName + " ( " + countMess + " " + endGrp + " )", galleryImages[location - 1]);
                     }

                     if ((location == re.numRecords())) {
                        countMess = 1;
                        endGrp = "image";
                        galleryList.append(galery + " ( " + countMess + " " + endGrp + " )", galleryImages[location - 1]);
                     }

                     countMess = 1;
                     oldName = galery;
                  }

                  break;
               default:
                  break;
               }
            } catch (Exception e) {
               System.out.println("Chyba v actualize ");
            }
         }
         // Commands are added after the loop; adding one already present leaves it once.
         if (pageType==9) {
            subGalleryList.addCommand(openImageCommand);
            subGalleryList.addCommand(backToGalleryCommand);
            subGalleryList.addCommand(deleteFileCommand);
            subGalleryList.addCommand(editFileCommand);
            subGalleryList.setCommandListener(this);
         }
         if (pageType==8) {
            galleryList.addCommand(openGalleryCommand);
            galleryList.addCommand(backCommand);
            galleryList.setCommandListener(this);
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

}
/**
 * Scales img to width w, keeping the aspect ratio: h2 = w × h1 / w1, so 200 × 150 at w 40 gives 40
 * × 30. Each target pixel is drawn through a 1 × 1 clip from the nearest source pixel.
 */
private static Image scaleImage(int w, Image img) {
     int w1 = img.getWidth();
     int h1 = img.getHeight();

     int w2 = w;
     int h2 = 0;

     // h2 = h1 * (w2/w1)
     h2 = (w2 * h1 / w1);

     // create a new image with a width of w2 and a height of h2
     Image scaledImgRGB = null;
     // The new image is mutable so it can be drawn on; the last line returns an immutable copy.
     Graphics graphics = (scaledImgRGB = Image.createImage(w2, h2)).getGraphics();

     // For target x the source is shifted by x - x × w1 / w2, putting source pixel x × w1 / w2
     // under the clip; e.g. x 10 with w1 200 and w2 40 shows source pixel 50.
     for (int y = 0; y < h2; y++) {
       for (int x = 0; x < w2; x++) {
         // clip pixel
         graphics.setClip(x, y, 1, 1);
         // draw image in graphics while respecting clip
         graphics.drawImage(img, (x-(x*w1/w2)), (y-(y*h1/h2)),
           Graphics.LEFT | Graphics.TOP);
       }
     }

     // return scaled image
     return Image.createImage(scaledImgRGB);
   }

   /**
    * Replaces every occurrence of from by to. E.g. "a|b" with "|" and "#|#" gives "a#|#b"; the
    * search resumes after the inserted text, so the "|" inside "#|#" is not replaced again.
    */
   private static String replaceAll(String s, String from, String to) {
     int idx = s.indexOf(from);
     while ((idx < s.length()) && (idx > -1)) {
       s = s.substring(0,idx) + to +
       s.substring(idx+from.length(),s.length());
       idx = s.indexOf(from, idx+to.length());
     }

     return s;
   }

   // returns the substring behind the last occurrence of needle
   private static String substringAfterLast(String haystack, String needle) {
     // E.g. "Team\nA,B" with "\n" gives "A,B"; without the needle the whole haystack is returned.
     String result = haystack;
     int needlePos1 = haystack.indexOf(needle);
     while (needlePos1 >= 0){
        result = haystack.substring(needlePos1 + needle.length(),haystack.length());
        needlePos1 = haystack.indexOf(needle,needlePos1 + 1);
     }

     return result;
   }

   /**
    * Rebuilds groupsList from the group store when pageType is 1. recordsFound is set as soon as
    * an enumeration exists, before any record is read.
    */
   private void loadGroupList(int pageType) {
      recordsFound = false;
      RecordEnumeration re = null;

      re = groupStore.enumerateRecords();
      if (null != re) {
         recordsFound = true;
         for (int i = groupsList.size() - 1; i >= 0; i--) {
            groupsList.delete(i);
         }

         try {
            while (re.hasNextElement()) {

               byte[] record = re.nextRecord();
               ByteArrayInputStream byteIn =
               new ByteArrayInputStream(record);
               DataInputStream dataIn = new DataInputStream(byteIn);
               recordsFound = true;
               String groupName = dataIn.readUTF();
               String groupMembers = dataIn.readUTF();

               // Row text is "name\nmembers", which insertGroupCommand and showGroupDetail split
               // at the newlines.
               if (pageType == 1) {
                  groupsList.append(groupName+"\n"+groupMembers,icons[9]);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

/**
 * Adds one template record holding the text; returns false when writing or storing throws.
 */
private boolean saveTemplate(String tempText) {
   boolean added = false;
   ByteArrayOutputStream bArrayOut = new ByteArrayOutputStream();
   DataOutputStream dataOut = new DataOutputStream(bArrayOut);
   try {
      dataOut.writeUTF(tempText);
      System.out.println("Zapis FileID " + tempText);
      System.out.println("Pridaj do File storage file");
      templateStore.addRecord(bArrayOut);
      added = true;
   } catch (Exception e) {
      e.printStackTrace();
   } finally {
      try {
         dataOut.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   return added;
}


// fills the template store with the default replies when it is empty
private void initTemplates() {
   // Checks only whether the template store has any record; the defaults from SmsTexts.replies are
   // added once, when it is empty.
   boolean existRecord;
   existRecord = false;
   RecordEnumeration re = null;
   try {
      re = templateStore.enumerateRecords();
      if (null != re) {
         try {
            if (re.hasNextElement()) existRecord = true;
            else existRecord = false;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      if (existRecord == false) {
         for (int i = 0; i < SmsTexts.replies.length; i++) {
            if (saveTemplate(SmsTexts.replies[i])) {
               System.out.println("Pridany template " + i);
            }
         }
      }
   } catch (Exception e) {
      System.out.println("Chyba v hasemoticons ");
   }
}


/**
 * Rebuilds templatesList from the template store when pageType is 1; recordsFound is set as soon
 * as an enumeration exists, before any record is read.
 */
private void loadTemplates(int pageType) {
   String concat = "";
   recordsFound = false;
   RecordEnumeration re = null;
   re = templateStore.enumerateRecords();

   if (null != re) {
      recordsFound = true;

      for (int i = templatesList.size() - 1; i >= 0; i--) {
         templatesList.delete(i);
      }
      try {
         while (re.hasNextElement()) {

            byte[] record = re.nextRecord();
            ByteArrayInputStream byteIn =
            new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteIn);
            recordsFound = true;
            concat = dataIn.readUTF();

            if (pageType == 1) {
               templatesList.append(concat, icons[10]);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
/**
 * Plays ring tone tone on the calling thread, which sleeps between notes, so it is called from
 * run() rather than the event thread. Manager.playTone takes a MIDI note, a duration in
 * milliseconds and a volume from 0 to 100.
 */
private void playMelody(int tone) {
   try {
      switch(tone) {

      // A single note 60, middle C, for one second.
      case 0 :

         int BPM = 60;
         Manager.playTone(BPM, 1000, 100);

         break;

      // Twelve notes spaced 400 ms apart, so the pattern lasts about 4.8 seconds.
      case 1 :
         for (int i = 0; i < 5; i++) {
            Manager.playTone(90, 50, 100);
            Thread.sleep(400);
         }
         for (int i = 0; i < 2; i++) {
            Manager.playTone(100, 100, 100);
            Thread.sleep(400);
         }
         for (int i = 0; i < 5; i++) {
            Manager.playTone(90, 50, 100);
            Thread.sleep(400);
         }
         break;
      case 2 :
         for (int i = 0; i < 5; i++) {
            Manager.playTone(90, 100, 100);
            Thread.sleep(400);
         }
         for (int i = 0; i < 3; i++) {
            Manager.playTone(80, 100, 100);
            Thread.sleep(400);
         }
         for (int i = 0; i < 5; i++) {
            Manager.playTone(100, 100, 100);
            Thread.sleep(400);
         }
         break;
      case 3 :
         // The wav resource is played three times through the player kept in the player field.
         InputStream is = this.getClass().getResourceAsStream("/004.wav");
         try {
            player = Manager.createPlayer(is, "audio/x-wav");
            player.setLoopCount(3);
            player.start();
            break;
         } catch (IOException ex) {
            ex.printStackTrace();
         }
         break;
      default :
         break;
      }

   } catch (MediaException e) {
      e.printStackTrace();
   } catch (InterruptedException e) {
      e.printStackTrace();
   }
}

/**
 * Lists incoming messages: filter value "i" on field 1, shown with the message commands;
 * galleryMode 1 marks that later commands come from a list, and an empty result returns to the
 * read menu with screenState 2.
 */
private void showInbox() {
   galleryMode = 1;
   System.out.println("som v nutry inbox");
   screenState = 3;
   messageStore.filterField = 1;
   messageStore.sortField = 0;
   messageStore.setFilter("i");
   loadMessages(1);

   if (recordsFound == true) {
      System.out.println("exist rec true");
      display.setCurrent(inboxList);
   } else {
      showAlertWithList("Status", " No Message", 3000, 2, viewList);
   }
}

/**
 * Same as showInbox for sent messages, filter value "o" with screenState 4.
 */
private void showSent() {
   galleryMode = 1;
   screenState = 4;
   System.out.println("som v nutry sent");
   messageStore.filterField = 1;
   messageStore.sortField = 0;
   messageStore.setFilter("o");
   loadMessages(1);
   if (recordsFound == true) {
      display.setCurrent(inboxList);
   } else {
      showAlertWithList("Status", " No Message", 3000, 2, viewList);
   }
}

/**
 * Filters with an empty value on field 3 and sorts by it so loadMessages(6) can count runs of
 * equal names.
 */
private void showGroupBySender() {
   screenState = 5;
   System.out.println("som v nutry group by sender");
   messageStore.filterField = 3;
   messageStore.sortField = 3;
   messageStore.setFilter("");
   loadMessages(6);

   if (recordsFound == true) {
      display.setCurrent(inboxList);
   } else {
      showAlertWithList("Status", " No Message", 3000, 2, viewList);
   }
}

/**
 * Same as showGroupBySender on field 6, the subject.
 */
private void showGroupBySubject() {
   screenState = 6;
   System.out.println("som v nutry group by subject");
   messageStore.filterField = 6;
   messageStore.sortField = 6;
   messageStore.setFilter("");
   loadMessages(7);

   if (recordsFound == true) {
      display.setCurrent(inboxList);
   } else {
      showAlertWithList("Status", " No Message", 3000, 2, viewList);
   }
}


/**
 * Shows the gallery overview; flag picks where the alert leads when no image exists: 0 the read
 * menu, 1 the recipient form, 2 the main menu.
 */
private void showGallery(int flag) {
   screenState = 9;
   fileStore.filterField = 2;
   fileStore.sortField = 2;
   fileStore.setFilter("");

   loadGallery(8);

   if (recordsFound == true) {
      System.out.println("exist rec true");
      this.display.setCurrent(galleryList);
      screenState = 9;
   } else {
      switch(flag){
      case 0:
         showAlertWithList("Status", " No pictures available", 3000, 2, viewList);
         break;
      case 1:
         showAlertWithForm("Status", " No pictures available", 3000, 11, recipientForm);
         break;
      case 2:
         showAlertWithList("Status", " No pictures available", 3000, 1, mainList);
         break;
      default:
         break;
      }
   }
}

/**
 * Shows the name and members of the selected row of groupsList in groupForm.
 */
private void showGroupDetail() {
   List t = (List) display.getCurrent();
   selectedIndex = t.getSelectedIndex();
   String group = t.getString(selectedIndex);

   String delimiter = "\n";
   int pos = group.indexOf(delimiter);
   String groupName = group.substring(0, pos);
   String members = gms40.substringAfterLast(group, delimiter);
   for (int i = groupForm.size() - 1; i >= 0; --i) {
      groupForm.delete(i);
   }
   groupForm.append(new StringItem(null, "Name: " + groupName + "\n"));
   groupForm.append(new StringItem(null, "Members: " + members));
   display.setCurrent(groupForm);
}

/**
 * The settings store is left open here; pauseApp and destroyApp close it separately.
 */
private void closeStores() {
        userInfoStore.closeStore();
        messageStore.closeStore();
        fileStore.closeStore();
        groupStore.closeStore();
        templateStore.closeStore();
    }

// saves the messages of the last server reply again
private void processPendingMessages() {
   // Parses serverReply, the raw text of the last completed request of any kind, as incoming
   // messages and stores each one found, using the same loop as checkNewMessages.
   String[] message_elem = parseResponse(serverReply, 3);
   if (parseOk == true) {
      saveMessage(-1, message_elem);
      String concat = null;
      while (!remainder.equals("") || !remainder.equals(concat)) {
         concat = remainder;
         String[] elem = parseResponse(concat, 3);
         if (parseOk == true) {
            saveMessage(-1, elem);
         }
      }
   }
}

/**
 * Reselects the row opened before; an index beyond a list that shrank, e.g. after a delete, is
 * caught and printed.
 */
private void restoreSelection() {
   try {
      inboxList.setSelectedIndex(this.selectedIndex,true);
   } catch (Exception e) {
      e.printStackTrace();
   }
}


// memory
private void showMemory() {
   // Clears resultForm, collects garbage and reports total memory, the baseline from the
   // constructor, the current free memory and their difference.
   System.out.println("pred mazanim ");
   for (int i = resultForm.size() - 1; i >= 0; --i) {
      resultForm.delete(i);
   }

   System.out.println("po mazani ");
   System.gc();
   freeMemoryEnd = Runtime.getRuntime().freeMemory();
   System.out.println("ending memory "+freeMemoryEnd);
   // Positive when less memory is free now than at start; the difference includes everything
   // allocated since then.
   memoryUsed = freeMemoryStart - freeMemoryEnd;

   System.out.println("Approximately "
                      + (memoryUsed) + " bytes used by"
                      + " 1 java.lang.Object with default constructor");
   resultForm.append("Max "+totalMemory+"\nStart "+freeMemoryStart+"\nNow "+ freeMemoryEnd+"\nUse "+memoryUsed);
   display.setCurrent(resultForm);
}


   /**
    * Hour of the current time, 0 to 23, in the device's default time zone, as used by the profile
    * windows in computeInterval.
    */
   private static int currentHour() {
      long ms = System.currentTimeMillis();
      Date date = null;
      date = new Date();
      date.setTime(ms);
      Calendar c = Calendar.getInstance();
      c.setTime(date);
      String hourString = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
      int hour = Integer.parseInt(hourString, 10);
      return hour;
   }


// format Times in Date field
   private static String formatTime(long l) {
      // Formats milliseconds as day/month/year hour:minute:second without zero padding, so five
      // minutes shows as 5 rather than 05.
      Date date = null;
      date = new Date();
      date.setTime(l);
      Calendar c = Calendar.getInstance();
      c.setTime(date);

      String dayString = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
      // Calendar.MONTH counts from 0, which is why one is added when the string is built.
      String monthString = String.valueOf(c.get(Calendar.MONTH));
      String yearString = String.valueOf(c.get(Calendar.YEAR));
      String hourString = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
      String minuteString = String.valueOf(c.get(Calendar.MINUTE));
      String secondString = String.valueOf(c.get(Calendar.SECOND));

      String s;
      s = dayString + "/" + (Integer.parseInt(monthString, 10) + 1) +
          "/" + yearString +
          " " + hourString + ":" + minuteString +
          ":" + secondString;
      return s;
   }

/**
 * Replaces the help form content with one help text and shows it.
 */
private void showHelpText(String helpText){
   for (int i = helpForm.size() - 1; i >= 0; --i) {
      helpForm.delete(i);
   }
   StringItem helpItem = new StringItem(null,helpText);
   helpItem.setFont(smallFont);
   helpForm.append(helpItem);
   display.setCurrent(helpForm);
}

  /**
   * Fills the settings form with the controls of settings page index, taken from the current
   * values; the indexes match settingsList rows and the cases of storeSettingsItem.
   */
  private void showSettingsItem(int index){
  for (int i = settingsForm.size() - 1; i >= 0; --i) {
          settingsForm.delete(i);
      }
  switch (index){
  case 0:
  smsServerField.setString(this.serverUrl);
  settingsForm.append(smsServerField);
  backupServerField.setString(this.backupServerUrl);
  settingsForm.append(backupServerField);
  break;
  // The schedule page also gets the Detail command, tracked by detailCommandsShown so leaving the
  // page can remove it.
  case 1:
  checkIntervalField.setString(this.checkIntervalText);
  settingsForm.append(checkIntervalField);
  settingsForm.append(nightSmsGroup);
  settingsForm.append(profileGroup);
  nightSmsGroup.setSelectedIndex(nightSetting,true);
  profileGroup.setSelectedIndex(profileIndex,true);
  settingsForm.addCommand(detailCommand);
  detailCommandsShown = true;
  break;
  case 2:
  settingsForm.append(targetDeviceGroup);
  targetDeviceGroup.setSelectedIndex(feedbackIndex,true);
  break;
  // The ring tone page swaps the back command; backFromSettingsCommand restores the usual one when
  // the page is left.
  case 3:
  settingsForm.append(ringToneGroup);
  ringToneGroup.setSelectedIndex(melodyIndex,true);
  settingsForm.removeCommand(backToSettingsCommand);
  settingsForm.addCommand(backFromSettingsCommand);
  break;
  case 4:
  settingsForm.append(deliveryReportGroup);
  deliveryReportGroup.setSelectedIndex(deliveryIndex,true);
  break;
  case 5:
  this.thumbWidthField.setString(thumbWidthText);
  settingsForm.append(thumbWidthField);
  break;
  case 6:
  settingsForm.append(securityGroup);
  securityGroup.setSelectedIndex(securityIndex,true);
  break;
  default:
  break;
  }
  display.setCurrent(settingsForm);
}

/**
 * Copies the controls of settings page index into the fields; saveSettings writes them afterwards.
 */
private void storeSettingsItem(int index){
switch (index){
  case 0:
  this.serverUrl = this.smsServerField.getString();
  this.backupServerUrl = this.backupServerField.getString();
  break;
  // The interval is kept only when it parses as a whole number, so computeInterval and destroyApp
  // can parse it later.
  case 1:
  try {
     Long.parseLong(this.checkIntervalField.getString());
     this.checkIntervalText = this.checkIntervalField.getString();
  } catch (NumberFormatException e) {
     // not a whole number of minutes: the former one stays
  }
  this.nightSetting = this.nightSmsGroup.getSelectedIndex();
  this.profileIndex = this.profileGroup.getSelectedIndex();
  break;
  case 2:
 this.feedbackIndex = this.targetDeviceGroup.getSelectedIndex();
  break;
  case 3:
 this.melodyIndex = this.ringToneGroup.getSelectedIndex();
  break;
  case 4:
  this.deliveryIndex = this.deliveryReportGroup.getSelectedIndex();
  break;
  // Only thumbWidthText changes here; the Apply branch parses it into thumbWidth.
  case 5:
  try {
     Integer.parseInt(this.thumbWidthField.getString(), 10);
     this.thumbWidthText = this.thumbWidthField.getString();
  } catch (NumberFormatException e) {
     // empty or not a whole number: the former width stays
  }
  break;
  case 6:
  this.securityIndex = this.securityGroup.getSelectedIndex();
  break;
  default:
  break;
  }
  }

  // time until the next check for messages, depending on the selected profile
  private long computeInterval(){
 // Returns the delay until the next poll and sets skipSchedule when the profile forbids polling at
 // this hour. Profiles 5 and 6 use the custom interval, e.g. "5" gives 300000 ms; profile 6 also
 // sets skipSchedule.
 long interval;
 long defaultInterval;
  // checkIntervalText holds only text that parsed as a whole number when stored, or the default
  // "5".
  defaultInterval = Long.parseLong(this.checkIntervalText);
  interval = defaultInterval * this.interval;
   boolean nepustaj=false;
   int hour = currentHour();
switch (this.profileIndex){
// Before 7 o'clock one hour, otherwise five minutes.
case 0:
                                     if (hour<7)
                                     interval = 3600000;
                                     else
                                     interval = 300000;// five minutes
break;
// Profiles 1 to 3 poll every three minutes inside their window; outside it skipSchedule is set and
// the custom interval is returned.
case 1:
                                     if (hour>=7 && hour<16)
                                     interval = 180000;// 3 minutes
                                     else
                                     nepustaj = true;
break;
case 2:
                                     if (hour>=8 && hour<17)
                                     interval = 180000;// 3 minutes
                                     else
                                     nepustaj = true;
break;
case 3:
                                     if (hour>=9 && hour<18)
                                     interval = 180000;// 3 minutes
                                     else
                                     nepustaj = true;
break;
case 4:    interval = 180000;
break;
// Manual profile: no automatic polling; startApp and destroyApp test profileIndex 6 directly as
// well.
case 6:
nepustaj = true;
break;
default:
break;
}
        // Read through isSkipSchedule and by startApp's alarm branch right after this call.
        this.skipSchedule = nepustaj;

  System.out.println("nepustaj "+nepustaj);
  System.out.println("def "+interval);
  System.out.println("hod "+hour);
          return interval;
}

/**
 * Reads the license resource byte by byte, each byte as one char, and returns null when the stream
 * cannot be read.
 */
private String readLicense() {
   InputStream licenseFile = this.getClass().getResourceAsStream("/LicenseConditions.txt");
   try{
      StringBuffer strStream= new StringBuffer();

      int c;
      while((c = licenseFile.read()) != -1) {
         strStream.append((char)c);
      }
      return strStream.toString();
   }catch (Exception e){
      System.out.println("Unable to create stream");
   }
   return null;
}
/**
 * Looks for records of type "iz" on field 1; loadMessages(1) refills inboxList and its commands as
 * a side effect.
 */
private boolean hasUnreadMessages(){
   boolean alert = false;
   messageStore.filterField = 1;
   messageStore.sortField = 0;
   messageStore.setFilter("iz");
   loadMessages(1);
   if (recordsFound == true) {
      alert = true;
   }
   return alert;
 }

   /**
    * Static accessors that compute or read the schedule values of a given MIDlet; getInterval also
    * refreshes skipSchedule through computeInterval.
    */
   public static long getInterval(gms40 midlet){
   return midlet.computeInterval();
   }
   public static int  getProfileIndex(gms40 midlet){
   return midlet.profileIndex;
   }
   public static boolean isSkipSchedule(gms40 midlet){
   return midlet.skipSchedule;
   }
   public static Timer getTimer(gms40 midlet){
   return midlet.timer;
   }

}
