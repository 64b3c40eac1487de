package de.vw.exam.server.bo.modelling.modelimporter.util;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.shared.ecore.util.CollectionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class ImportUtil {

    /**
     * featureIdSeparated(6) gives "06,", computed once when the class loads.
     */
    public static final String OP_ARGUMENTS_FEATURE_ID_SEPARATED = featureIdSeparated( 6 );
    public static final String OPDECL_ARGUMENTS_FEATURE_ID_SEPARATED = featureIdSeparated( 6 );

    /** Streams a full InputStream into a String for SQL processing.
     *
     * @param is The stream
     * @return Its full content as String, decoded as UTF-8.
     */
    public static String streamToString( InputStream is ) {
        // The buffer holds 65536 chars per read. The loop stops only when read returns -1.
        final char[] buffer = new char[0x10000];
        StringBuilder out = new StringBuilder();
        try {
            // The reader is never closed here, so the caller keeps ownership of the stream.
            Reader in = new InputStreamReader( is, StandardCharsets.UTF_8 );
            for( int rsz = in.read( buffer, 0, buffer.length ); rsz >= 0; rsz = in.read( buffer, 0, buffer.length ) ) {
                out.append( buffer, 0, rsz );
            }
        }
        catch( IOException ex ) {
            // The checked IOException becomes the unchecked ImportNotPossibleException, and the
            // partly read text is dropped.
            throw new ImportNotPossibleException( "Could not stream a blob", ex );
        }
        return out.toString();
    }

    /** Utility to build a numeric string: the last two decimal digits of the number, with leading zero,
     * followed by a comma
     *
     * @param featureId  The featureId
     * @return the string
     */
    public static String featureIdSeparated( int featureId ) {
        char[] buffer = new char[ 3 ];
        // Only the tens and units digits are kept. For example, 123 gives "23," and 5 gives "05,".
        buffer[0] = (char) ('0' + ((featureId/10) % 10));
        buffer[1] = (char) ('0' + (featureId%10));
        buffer[2] = ',';
        return String.valueOf( buffer );
    }


    private ImportUtil() {
        // Should not be instantiated
    }

    /** add a "references" map to a large map of references
     *
     * @param whereToStoreSerializedRelations map to change. It is an enum map because most maps will be empty.
     * The base key of the first map describes the relation to handle.
     * For these keys, a second level map stores all serialized relations regarding this type of data.
     * This map contains the actual references, where the key is the reference FROM, and the value the references TO.
     *
     * @param fileName the file name of the reader, for error details.
     * @param col column of this processed relation
     * @param fromId the source of the relation
     * @param references all reference to store
     */
    public static void addReferences(
        EnumMap< Col, Map< Long, long [] > > whereToStoreSerializedRelations,
        String fileName, Col col, Long fromId, Set<Long> references )
    {
        // Returns before the column map is fetched, so an empty set leaves no trace.
        if( references.isEmpty() ) {
            return; // An empty map is the same as no references at all
        }

        // Get the map where all relations for a column are stored
        Map< Long, long[] > map = CollectionUtil.getMap( whereToStoreSerializedRelations, col, 0 );

            // The new array is stored in any case. A duplicate fromId is reported only when
            // fileName is non-null; otherwise the newer array silently wins.
            long [] oldArray = addReferences( map, fromId, references );

            if( oldArray != null ) {
                // Oh oh. There is already something here!
                if( fileName != null ) {
                    // We can complain
                    String msg = "Column " + col + " processed twice in " + fileName + " at line for " + fromId;
                    throw new IllegalStateException( msg );
                }
            }
    }

    /** add a "references" map to a large map of references: Places only the newArray into the map
    *
    * @param whereToStoreSerializedRelations map to change. It is an enum map because most maps will be empty.
    * The base key of the first map describes the relation to handle.
    * For these keys, a second level map stores all serialized relations regarding this type of data.
    * This map contains the actual references, where the key is the reference FROM, and the value the references TO.
    *
    * @param fileName the file name of the reader, for error details.
    * @param col column of this processed relation
    * @param fromId the source of the relation
    * @param newArray the array to be stored
    */
   public static void addReferences(
       EnumMap< Col, Map< Long, long [] > > whereToStoreSerializedRelations,
       String fileName, Col col, Long fromId, long [] newArray )
   {
       // Returns before the column map is fetched, so null or empty arrays leave no trace.
       if( newArray == null || newArray.length <= 0 ) {
           // An empty or missing array is the same as no references at all
           return;
       }

       // Get the map where all relations for a column are stored
       Map< Long, long[] > map = CollectionUtil.getMap( whereToStoreSerializedRelations, col, 0 );

       long[] oldArray = addReferences( map, fromId, newArray );

       // Unlike the Set variant, this throws even when fileName is null. The map already holds the
       // new array at that point.
       if( oldArray != null ) {
           // There is already something here!
           String msg = "Column " + col + " processed twice in " + fileName + " at line for " + fromId;
           throw new IllegalStateException( msg );
       }
   }

    /** add a "references" set to a map of references
     *
     * @param map map to change. The key is the reference FROM, and the value the references TO.
     * @param fromId the source of the relation
     * @param references all reference to store
     * @return the previously stored array, or null
     */
    public static long [] addReferences(
        Map< Long, long [] > map,
        Long fromId, Set<Long> references )
    {
        // Convert it to a long array for compact storage.
        int size = references.size();
        // The array follows the set's iteration order. No sorting or duplicate removal happens
        // here.
        long[] newArray = new long [size ];
        int i = 0;
        for( Long element : references ) {
            newArray[i++] = element.longValue();
        }

        return addReferences( map, fromId, newArray );
    }

     /** add a "references" array to a map of references
     *
     * @param map map to change. The key is the reference FROM, and the value the references TO.
     * @param fromId the source of the relation
     * @param newArray the array to be stored
     * @return the previously stored array, or null
     */
    public static long [] addReferences(
        Map< Long, long [] > map,
        Long fromId, long[] newArray )
    {
        // Add the id to the returned relations for this object
        // The previous array is returned so that callers can detect a fromId that was processed
        // twice.
        return map.put( fromId, newArray );
    }

}
