package pack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;

/**
 * Třída obsluhuje RecordStore sady 
 */
public final class RecordStoreHelper implements RecordFilter, RecordComparator {
  
  /** Index pole záznamu pro filtrování. Implicitně 0. */
  public int filterField = 0;
  /** Index pole záznamu pro řazení. Implicitně 0. */
  public int sortField = 0;
  /** RecordStore objekt. */
  private RecordStore store;
  /** Znaky pro filtrování. */
  private String filterPrefix = "";
  

  /**
   * Metoda ulozi obsah vstupního streamu do record store
   * do prvního volného záznamu
   * @param outs stream s daty
   * @return success operace
   */
  public boolean addRecord( ByteArrayOutputStream outs ) {
    // Returns false when no store is open or when any exception occurs, including a null stream.
    boolean out = false;
    try {
      if ( store==null ) return out;
      byte[] ps = outs.toByteArray();
      store.addRecord( ps, 0, ps.length );
      out = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return out;
  }
  
  /**
   * Metoda přepíše data záznamu daty ze vstupního streamu
   * @param recId číslo záznamu
   * @param outs stream s daty
   * @return success operace
   */
  public boolean updateRecord( int recId, ByteArrayOutputStream outs ) {
    boolean out = false;
    try {
      if ( store==null ) return out;
      byte[] ps = outs.toByteArray();
      // recId must name an existing record. Any failure is logged and reported as false.
      store.setRecord( recId, ps, 0, ps.length );
      out = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return out;
  }
  
  /**
   * Metoda vrátí inicializovaný RecordEnumeration.
   * @return RecordEnumeration nebo null
   */
  public RecordEnumeration enumerateRecords() {
    RecordEnumeration out = null;
    try {
      if ( store != null ) {
        // This helper acts as both filter and comparator, so filterField, sortField and setFilter
        // must be set before this call. keepUpdated is false, so later changes are not reflected.
        out = store.enumerateRecords( this, this, false );
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
    return out;
  }
  
  /**
   * Metoda otevre record store dle zadaneho jmena 
   * @param name jmeno rs
   * @return RecordStore (nebo null)
   */ 
  public RecordStore openStore( String name ) {
    try {
      // Both calls create the store if it is missing. The files store is opened with AUTHMODE_ANY
      // and is writable, so other MIDlet suites can share it. On failure the earlier store value
      // is returned.
      if ( name.equals("files") )
        store = RecordStore.openRecordStore( name, true, RecordStore.AUTHMODE_ANY, true );
      else
        store = RecordStore.openRecordStore( name, true );
    } catch (Exception e) {
      e.printStackTrace();
    }
    return store;
  }
  
  /**
   * Metoda zavre otevreny record store 
   */
  public void closeStore() {
    try {
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Metoda zajistí porovnání záznamů pro setrizení
   * @param b1 první (reference)
   * @param b2 druhý (k porovnání)
   * @return vrací -1 pokud první je větší než druhý, 1 naopak a 0 je shoda
   */
  public int compare( byte[] b1, byte[] b2 ) {
    DataInputStream ins1, ins2;
    ins1 = new DataInputStream( new ByteArrayInputStream(b1) );
    ins2 = new DataInputStream( new ByteArrayInputStream(b2) );
    try {
      // Records are sequences of UTF strings. Every field up to sortField is read, so a record
      // with fewer fields throws and counts as equivalent.
      String[] s1 = new String[ sortField+1 ];
      String[] s2 = new String[ sortField+1 ];
      for (int i=0; i<=sortField; i++) {
        s1[i] = ins1.readUTF();
        s2[i] = ins2.readUTF();
      }
      // A greater value precedes, so records sort in descending order. compareTo is case-sensitive
      // and compares by character code.
      int comparison = s1[sortField].compareTo( s2[sortField] );
      if ( comparison==0 ) return RecordComparator.EQUIVALENT;
      else if ( comparison>0 ) return RecordComparator.PRECEDES;
      return RecordComparator.FOLLOWS;
    } catch(Exception e) {
      e.printStackTrace();
    }
    return RecordComparator.EQUIVALENT;
  }
  
  /**
   * Metoda smaze zaznam s danym cislem
   * @param recId cislo zaznamu
   */
  public void deleteRecord( int recId ) {
    try {
      if ( store!=null ) {
        store.deleteRecord( recId );
        System.out.println( "mazem zaznam > "+recId );
      }
    } catch(Exception ex) { ex.printStackTrace(); }
  }
  
  /**
   * Metoda smaze record store s daným jménem
   * @param name jméno
   */
  public void deleteStore( String name ) {
    try {
      // Runs only while this helper holds some open store, whatever name is passed.
      if ( store!=null ) {
        RecordStore.deleteRecordStore( name );
      }
    } catch(Exception ex) { ex.printStackTrace(); }
  }
  
   /**
    * Metoda nastavi vzor pro filtrovani (prevede ho na mala pismena).
    * @param s vzor
    */
   public void setFilter( String s ) {
     filterPrefix = s.toLowerCase();
   }
   
   /**
    * Metoda overi zda je splnena podminka dle filtru
    * @param b data zaznamu
    * @return true pokud je splnena
    *         false jinak
    */
   public boolean matches( byte[] b ) {
     try {
       DataInputStream in = new DataInputStream( new ByteArrayInputStream(b) );
       // Reads fields in order up to filterField. A record that is too short or unreadable does
       // not match.
       String[] s = new String[ filterField+1 ];
       for (int i=0; i<=filterField; i++)
         s[i] = in.readUTF();
       // Case-insensitive prefix test, because the prefix was lowercased in setFilter. An empty
       // prefix matches every readable record.
       if ( s[filterField].toLowerCase().startsWith(filterPrefix) ) return true;
       else return false;
    } catch(Exception ex) { ex.printStackTrace(); }
    return false;
   }
  
}//class RecordStoreHelper
