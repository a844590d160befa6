/*
 * Holds the fixed English text tables used by the messenger as public static arrays, with no logic
 * of its own. The replies array keeps ten ready-made message openings, several of which end
 * mid-phrase (for example "See you at") so that a time or place can be typed after them. The
 * features and helpTexts arrays each hold nine entries in the same order, so the help text at a
 * given index describes the feature named at that index. Adding, removing or reordering an entry
 * in one of them without the same change in the other breaks that pairing.
 */
package pack;

/**
 * Třída se sadou předpřipravených textů.
 */
public final class SmsTexts {

  /** Předpřipravené zprávy. */
  public static final String[] replies = { 
    "I am late. I will be there at",
    "I'm at home. Please call",
    "I'm at work. Please call",
    "I'm in a meeteng, call me later at",
    "I will be arriving at",
    "Meeting is cancelled",
    "Please call",
    "See you at",
    "See you in",
    "Sorry, I can't help you on this."
  };
  
  /** Názvy funkcí odpovídající textům nápovědy. */
  public static final String[] features = { 
    "Send SMS",
    "Send MMS",
    "Send Flash SMS or MMS",
    "Send SMS to Email",
    "Scheduler",
    "Password to Inbox",
    "Delivery reports",
    "Delete messages",
    "Load groups"
  };
  
  /** Texty nápovědy k jednotlivým funkcím. */
  public static final String[] helpTexts = { 
    " - open Write message"+"\n"+
    " - write message"+"\n"+
    " - use Options > Add from Contacts"+"\n"+
    " - select contact "+"\n"+
    " - use SEND to send message",
    
    " - open Write message"+"\n"+
    " - write message"+"\n"+
    " - use Options > Add from Contacts"+"\n"+
    " - select contact "+"\n"+
    " - use „Attach image“ button to select image fom Gallery"+"\n"+
    "- use SEND to send message",
    
    " This message is automatically opened on target phone"+"\n"+
    " - follows send SMS (or MMS) instructions to the „select contact“ step"+"\n"+
    " - type @ into „Subject“ row",
    
    "All SMS will be forwarded to Email. You may reply from Email then."+"\n"+
    " - open „Options > Settings > Target device“"+"\n"+
    " - select „email“"+"\n"+
    " - open „Options > Apply settings“ and press „Select“"+"\n"+
    " - use „Back“"+"\n"+
    " - use „Options > Send Settings“ (this command send settings to SMS Server)",
    
    "Sets up interval of checking for new SMS/MMS"+"\n"+
    " - use „Options > Settings > Scheduler“"+"\n"+
    " - option „check new SMS every:“ example „5“ minutes"+"\n"+
    " - if you want to receive SMS during night set „Night SMS“ to „Yes“"+"\n"+
    " - there are predefined profiles:",
    
    "Protects messages you sent or received by a password. "+"\n"+
    " - Options > Settings > Security",
    
    "After recipient take over message to his/her phone deliver message is sent to a sender."+"\n"+
    " - Options > Settings > Delivery reports",
    
    "The more messages you have sent or you have in inbox, the more memory you need for SMS Messenger. This may cause problems while running on certain phones. To prevent this situation you may delete all messages stored in Inbox and Sent folders."
    +"\n"+
    " - open „Read messages“"+"\n"+
    " - use „Options > Delete all messages“",
    
    "This function works only if you use both SMS Messengers – for Mobile and for Desktop. In Desktop messenger you may manage (import, export) contacts and after that you may send SMS to a group of people. See SMS Messenger forDesktop for details."
  };
  
  /**
   * Seven names of settings sections in a fixed order; several of them match the menu paths quoted
   * in helpTexts, such as "Options > Settings > Scheduler", "Target device", "Delivery reports"
   * and "Security", so renaming one here leaves the help wording out of step.
   */
  public static final String[] settingNames = {
    "SMS Server",
    "Scheduler",
    "Target device",
    "Ring tones",
    "Delivery reports",
    "Thumbnail width",
    "Security"
  };
}//class SmsTexts
