package app.dataset;

import android.content.Context;
import android.util.Log;

import app.entity.Option;
import app.store2.DatabaseManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each Option record is read as a ticket range. The last digit run in kind is the start, in value
 * the end, and in group the last used number. A tag of "false" marks a record as used up, and
 * records are used in list order.
 */
public class TicketSequenceManager {
    public static final String TAG = "v";

    public Context context;
    public List<Option> sequenceRecords;
    public boolean modified = false;
    public String lastSequence = "";

    public TicketSequenceManager(Context context) {
        this.context = context;
        this.sequenceRecords = DatabaseManager.getInstance(context).getTicketSequences();
    }

    /**
     * Looks through the list of ticket sequence records to find
     * the last used ticket sequence.
     *
     * If the list is empty, returns an empty string.
     *
     * @param holders list of ticket sequence records
     * @return sequence value
     */
    public static String findLastUsedSequence(List<Option> holders) {
        String sequence = "";
        for(Option rec : holders){
            // Used-up records are passed over, but their group is kept, so the last one counts
            // when no active record has a group. A null group is kept as it is.
            if(rec.getTag().equalsIgnoreCase("false")) {
                sequence = rec.getGroup();
                continue;
            }
            if(rec.getGroup() != null && !rec.getGroup().isEmpty()){
                sequence = rec.getGroup();
            }
            // Only the first active record is looked at.
            break;
        }

        return sequence;
    }

    /**
     * Gets the last used sequence
     *
     * @return sequence number
     */
    public String getLastSequence() {
        return this.lastSequence;
    }

    /**
     * Finds the next sequence based on the last used sequence.
     *
     * If no usable sequence record is found, returns an empty string.
     *
     * @return next sequence
     */
    public String computeNextSequence() {

        String sequence = "";

        for(Option rec : this.sequenceRecords){
            if(rec.getTag().equalsIgnoreCase("false")) continue;

            Pattern p = Pattern.compile("\\d+");

            Matcher mKind  = p.matcher (rec.getKind());
            String kNumber = "";
            while (mKind.find()) {
                System.out.println(mKind.group());
                kNumber = mKind.group();
            }

            Matcher mValue  = p.matcher (rec.getValue());
            // If value has no digits, the start number is used as the end.
            String vNumber = kNumber;
            while (mValue.find()) {
                System.out.println(mValue.group());
                vNumber = mValue.group();
            }

            String group = rec.getGroup();
            String gNumber = "";
            if(group != null && !group.equals("")){
                Matcher mGroup  = p.matcher (group);
                // A group with no digits takes the end number, so the record counts as used up.
                gNumber = vNumber;
                while (mGroup.find()) {
                    System.out.println(mGroup.group());
                    gNumber = mGroup.group();
                }
            }

            // Compare the number of the group with the number of the value to determine whether
            // a new sequence will be possible.
            if(!gNumber.equals("") && Integer.parseInt(gNumber) >= Integer.parseInt(vNumber)) {
                continue;
            }

            // If there is a Group, increase the sequence number
            // by the last used sequence number
            if(group != null && !group.equals("")){
                // Only the last occurrence of the digit run is removed.
                int gIndex = group.lastIndexOf(gNumber);
                sequence = group.substring(0, gIndex) + group.substring(gIndex + gNumber.length()) +
                        incrementSequence(gNumber, 1);
            } else {
                // start from the initial sequence.
                int kIndex = rec.getKind().lastIndexOf(kNumber);
                sequence = rec.getKind().substring(0, kIndex) + rec.getKind().substring(kIndex + kNumber.length()) + kNumber;
            }

            break;
        }

        Log.d(TAG, "Next ticket sequence: " + sequence);

        // updateLastUsedSequence only accepts this exact value.
        this.lastSequence = sequence;
        return sequence;
    }

    /**
     * Determine if the sequence has been modified since it was loaded
     *
     * @return true if modified, false if not modified
     */
    public boolean isModified(){
        return modified;
    }

    /**
     * Saves the list of sequence records to the database
     */
    public void saveSequences() {

        // Nothing is written unless a sequence was updated or the flag was set.
        if (!modified) return;

        DatabaseManager.getInstance(context).saveTicketSequences(this.sequenceRecords, false);
        String sequence = findLastUsedSequence(this.sequenceRecords);
        Log.d(TAG, "Saved ticket sequences to DB with last used ticket sequence '"
                + sequence + "'.");
    }

    /**
     * Sets the modification flag.
     * This flag is used to decide whether the list of sequences needs to
     * be saved to db.
     */
    public void setModified(boolean modified){
        this.modified = modified;
    }

    /**
     * Sets the last used sequence value
     */
    public void setLastSequence(String sequence){
        this.lastSequence = sequence;
    }

    /**
     * Adds the given amount to the given sequence number string,
     * keeping its leading zeros where they fit.
     */
    public final String incrementSequence(String seqNo, int addNo) {
        int numZeros = 0;
        int numChars = 0;

        for (int i = 0; i < seqNo.length(); i++) {
            if (seqNo.substring(i, i + 1).equals("0")) {
                numZeros++;
            } else {
                numChars++;
            }
        }

        int newNumbers = Integer.parseInt(seqNo) + addNo;
        int newZeros = (numZeros + numChars) - String.valueOf(newNumbers).length();
        StringBuilder sbSeq = new StringBuilder();

        if (newZeros > 0) {
            for (int i = 0; i < newZeros; i++) {
                sbSeq.append("0");
            }
        }

        sbSeq.append(newNumbers);
        return sbSeq.toString();
    }

    public void updateLastUsedSequence(String updateSeqVal) {
        if (updateSeqVal == null) return;
        // Only the sequence most recently handed out by computeNextSequence is recorded.
        if (updateSeqVal.equals("") || !updateSeqVal.equals(lastSequence)) return;

        // Update the first record still in use
        for(Option rec : this.sequenceRecords){
            if(rec.getTag().equalsIgnoreCase("false")) continue;

            rec.setGroup(updateSeqVal);
            Log.d(TAG, "Update last used ticket sequence '" + updateSeqVal + "'.");
            this.modified = true;

            Pattern p = Pattern.compile("\\d+");

            // If value has no digits, the start number is used as the end.
            Matcher mStart  = p.matcher (rec.getKind());
            String bNumber = "";
            while (mStart.find()) {
                bNumber = mStart.group();
            }

            Matcher mBase  = p.matcher (rec.getValue());
            while (mBase.find()) {
                System.out.println(mBase.group());
                bNumber = mBase.group();
            }

            Matcher m  = p.matcher (updateSeqVal);
            // If the update value has no digits, the end number is used, which marks the record as
            // used up.
            String uNumber = bNumber;
            while (m.find()) {
                System.out.println(m.group());
                uNumber = m.group();
            }

            // If the sequence value has exhausted all possibilities set the tag.
            if (Integer.parseInt(uNumber) >= Integer.parseInt(bNumber)) {
                rec.setTag("false");
            }

            break;
        }
    }
}
