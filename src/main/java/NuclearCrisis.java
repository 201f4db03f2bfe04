import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet entry point. The constructor builds the canvas and applies stored settings before
 * startApp first shows it. startApp starts the game thread, at the start and at each resume after
 * pauseApp has stopped it.
 */
public class NuclearCrisis extends MIDlet
{
    /**
     * Set in the constructor, so it is null until the MIDlet has been created.
     */
    public static NuclearCrisis instance = null;
    private GameCanvas gameCanvas = null;
    private String recordName = "sound";

    public NuclearCrisis()
    {
        instance = this;
        gameCanvas = new GameCanvas();
        loadSettings();
    }

    public void pauseApp()
    {
        gameCanvas.stopThread();
    }

    public void destroyApp( boolean unconditional )
    {
        notifyDestroyed();
    }

    public void startApp()
    {
        Display display = Display.getDisplay( this );
        display.setCurrent( gameCanvas );
        gameCanvas.startThread();
    }

    /**
     * Reads records 1 to 4 as decimal text into four slots. If the store is absent (it is opened
     * without create), has fewer records, or holds non-numeric text, the exception ends reading,
     * an opened store is closed, and unread slots stay 0. The array is passed on in every case.
     */
    public void loadSettings()
    {
        int values[] = new int[ 4 ];
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore( recordName, false );
            int num_records = rs.getNumRecords();
            // Record IDs in a new store start at 1, and saveSettings rebuilds the store, so IDs
            // 1 to 4 are the first four values written.
            if ( num_records > 0 )
            {
                values[ 0 ] = Integer.parseInt( new String( rs.getRecord( 1 ) ) );
                values[ 1 ] = Integer.parseInt( new String( rs.getRecord( 2 ) ) );
                values[ 2 ] = Integer.parseInt( new String( rs.getRecord( 3 ) ) );
                values[ 3 ] = Integer.parseInt( new String( rs.getRecord( 4 ) ) );
            }
            rs.closeRecordStore();
        }
        catch ( Exception e )
        {
            try { if ( rs != null ) rs.closeRecordStore(); } catch ( RecordStoreException ce ) { }
        }
        gameCanvas.applySettings( values );
    }

    /**
     * Rewrites the whole store: each setting, then the mission, as decimal text. With three
     * settings the mission gets ID 4, the last one loadSettings reads back.
     */
    public void saveSettings( int[] settings, int mission )
    {
        RecordStore rs = null;
        byte[] bytes = null;
        try
        {
            // open
            rs = RecordStore.openRecordStore( recordName, true );
            // The store is opened with create first so deleteRecordStore finds it even on the
            // first save.
            rs.closeRecordStore();
            // delete and re-open
            RecordStore.deleteRecordStore( recordName );
            rs = RecordStore.openRecordStore( recordName, true );
        }
        catch ( RecordStoreException e )
        {
            e.printStackTrace();
        }
        // Any exception while writing is dropped after the store is closed, and loadSettings
        // then falls back to zeros for the records it cannot read.
        try
        {
            for ( int i = 0; i < settings.length; i++ )
            {
                bytes = Integer.toString( settings[ i ] ).getBytes();
                // write it
                rs.addRecord( bytes, 0, bytes.length );
            }
            bytes = Integer.toString( mission ).getBytes();
            rs.addRecord( bytes, 0, bytes.length );
            rs.closeRecordStore();
        }
        catch ( Exception e )
        {
            try { if ( rs != null ) rs.closeRecordStore(); } catch ( RecordStoreException ce ) { }
        }
    }

    /**
     * Splits str into lines by summing the width of each character measured on its own. The
     * character that pushes the sum past width starts the next line, unless it is the first of its
     * line, which stays so that every line takes at least one character. For example, with width 10
     * and 4-pixel characters, the running sums are 4, 8 and 12, so each line holds two characters.
     * A '\n' ends a line and is dropped. An empty string gives one empty line.
     */
    public String[] wrapText( String str, int width, Font font )
    {
        int str_len = 0;
        int char_index = 0;
        int char_width = 0;
        int line_index = 0;
        boolean new_line = false;
        String text_buffer = null;
        String text_lines[] = null;
        Vector line = new Vector();
        int num_line = 0;
        int i = 0;
        str_len = str.length();
        char_index = 0;
        line_index = 0;
        do
        {
            char_width = 0;
            line_index = char_index;
            new_line = false;
            for ( i = char_index; i < str_len; i++ )
            {
                if ( str.charAt( i ) == '\n' )
                {
                    // Steps past the '\n' so the next line starts after it. The substring below
                    // ends one character earlier to leave it out.
                    i++;
                    new_line = true;
                    break;
                }
                char_width += font.stringWidth( "" + str.charAt( i ) );
                if ( char_width > width && i > line_index )
                    break;
            }
            char_index = i;
            num_line++;
            if ( new_line )
            {
                text_buffer = str.substring( line_index, char_index - 1 );
            }
            else
            {
                text_buffer = str.substring( line_index, char_index );
            }
            line.addElement( text_buffer );
        }
        while ( char_index < str_len );
        // num_line counts one entry per addElement, so it equals line.size().
        text_lines = new String[ num_line ];
        line.copyInto( text_lines );
        text_buffer = null;
        line = null;
        return text_lines;
    }
}
