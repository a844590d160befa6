package pack;

import java.util.TimerTask;

/**
 * Timer Task pro vykonání cyklu.
 */
public final class CycleTask extends TimerTask {

  /** Vlastník. */
  public final gms40 owner;
  
  /**
   * Konstruktor.
   * @param owner vlastník
   */
  public CycleTask( gms40 owner ) {
    this.owner = owner;
  }//CycleTask()
  
  /**
   * Metoda provede tick časovače. Je-li profil 6
   * nebo je požadavek na přeskočení kontroly, kontrolu neprovede.
   * Poté naplánuje další tick.
   * @see java.util.TimerTask#run()
   */
  public void run() {
    // The interval is read before the check and applies to the next tick.
    final long op = gms40.getInterval( owner );
    if ( gms40.getProfileIndex( owner ) != 6 
          && !gms40.isSkipSchedule(owner) ) 
    {
      owner.checkNewMessages();
    }
    // A fresh task is scheduled each tick, because a TimerTask that has run cannot be scheduled
    // again.
    final CycleTask task = new CycleTask( owner );
    gms40.getTimer(owner).schedule( task, op );
    System.out.println( "Cycling..." );
  }//run()
  
}//class CycleTask
