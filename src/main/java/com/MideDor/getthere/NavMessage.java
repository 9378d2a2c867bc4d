package com.MideDor.getthere;

import android.content.Context;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * NavMessage holds all the information needed for the navigation text
 * messages that appear on the screen during turn-by-turn navigation.
 * The class holds not a string but all the information to allow the
 * complete string to be generated according to the user's locale.
 * <p>
 * The information held in a NavMessage consists of a resource ID, a list
 * of parameters, and a list of transformations. The resource ID identifies
 * the string that will used as a basis for generating the complete string.
 * Each parameter is an object (e.g., an integer or an array of characters)
 * that will be substituted into the text message at the appropriate location.
 * There may be several transformations. Each transformation specifies how
 * some language aspect will be taken into account in generating the string.
 * <p>
 * These transformations are applied later (during a getText() call) cumulatively,
 * in sequence, each taking the string produced so far and generating a new
 * string, which is then fed to the next transformation.
 * <p>
 * Sample usage:
 * <p>
 *     NavMessage message = new NavMessage(R.string.advance_on_street);
 *     message.addParameter(30);
 *     message.addParameter("West 14th Street");
 *     String theString = message.getText(context);  // computes final string from template and params
 *     message.adjustForPlurals(R.string.hundreds_alone, R.plurals.optional_hundreds_alone, 700);
 *     theString = message.getText(context);  // computes final string from template and params
 * 
 */
public class NavMessage {
	/**
	 * Key of the template string, looked up again on every getText() call.
	 */
	protected int mResourceID;  // e.g., R.string.add
    /**
     * Order matters: the parameter at index n fills the {n} placeholder in the template.
     */
    protected List mMessageParams;
    protected List<Integer> mGrammaticalTransformations;
    /**
     * The three fields below are read only while this flag is true, and nothing here resets it.
     */
    protected boolean mPluralInEffect = false;
    protected int mPluralTemplateID;
    protected int mPluralRuleID;
    protected long mQuantity;

    /**
     * Constructor -- passed a string resource ID, such as R.string.add.
     * 
     * @param resourceID  the string resource ID
     */
    public NavMessage(int resourceID) {
        setResourceID(resourceID);
        setMessageParams(new ArrayList());
        setGrammaticalTransformations(new ArrayList<Integer>());
    }

    /**
     * This constructor is used when we've already built a string that
     * needs to occur somewhere in the message. A placeholder resource
     * is used, and the provided string is used as parameter 0.
     * 
     * @param passedString  string to replace the codeword in text message
     */
    public NavMessage(String passedString) {
        setResourceID(R.string.placeholder);
        setMessageParams(new ArrayList());
        // The passed string is always parameter 0, so the placeholder template fills it from {0}.
        addParameter(passedString);
        setGrammaticalTransformations(new ArrayList<Integer>());
    }

    /**
     * Add the passed object to the list of message parameters. 
     * The object will be formatted according to the default MessageFormat rules.
     * 
     * @param parameter -- object to be added to list of message parameters
     */
    public void addParameter(Object parameter) {
        getMessageParams().add(parameter);
    }

    /**
     * Add a language transformation to the NavMessage and give the constant
     * representing the language transformation. Each NavMessage may have
     * an arbitrary number of transformations.
     * 
     * @param transformation -- constant identifying the transformation
     */
    public void addGrammaticalTransformation(int transformation) {
        // A caller may have set the list to null through setGrammaticalTransformations, so it is
        // rebuilt before adding.
        if (getGrammaticalTransformations() == null) {
            setGrammaticalTransformations(new ArrayList<Integer>());
        }
        getGrammaticalTransformations().add(transformation);
    }

    /**
     * Return the actual string message that this object represents.
     * It's created each time this is getText() is called, based on
     * string resource, parameters, and any grammar transformations.
     * 
     * @param context Context that the string will be displayed in
     */
    public String getText(Context context) {
        if (context == null) {
            return "";  // no context -- can't produce display text
        }
        // Only the plural and formatting steps below are inside try blocks; a failure in this
        // lookup is not caught here.
        String text = context.getResources().getString(getResourceID());  // get from resources
        if (mPluralInEffect) {
            // Any failure in the plural lookup leaves the unadjusted resource text in place.
            try {
                String templateString = context.getResources().getString(mPluralTemplateID);
                // The cast keeps only the low 32 bits of the quantity, so 4294967296 selects the
                // plural form for 0.
                String replacementString = context.getResources().getQuantityString(mPluralRuleID, (int) mQuantity);
                // An empty template would match at every position, because String.replace("", x)
                // inserts x between every pair of characters.
                if ( (templateString != null) && 
                     (replacementString != null) &&
                     (templateString.length() > 0) && 
                     (replacementString.length() > 0) ) {
                    text = text.replace(templateString, replacementString);
                }
            } catch (Exception e) {};
        }
        // This runs after the plural substitution, so apostrophes in the replacement text are
        // doubled too. "don't" becomes "don''t", and MessageFormat turns it back into "don't".
        // Quotes therefore cannot be used in templates to escape braces.
        text = text.replace("'", "''");  // so MessageFormat won't remove the apostrophes
        MessageFormat mf;
        try {
            mf = new MessageFormat(text);
            // If the pattern cannot be parsed, text keeps its doubled apostrophes and goes on to
            // the transformations unformatted.
            text = mf.format(getMessageParams().toArray());  // convert to final string
        } catch (Exception e) {}
        if (getGrammaticalTransformations() != null) {  // if transformations supplied...
            // Transformations run in the order they were added, and each one receives the output
            // of the previous one.
            for (Iterator<Integer> iter = getGrammaticalTransformations().iterator(); iter.hasNext(); ) {
                int transformation = iter.next();
                text = Util.applyGrammaticalTransformation(context, text, transformation);
            }
        }
        return text;
    }

    /**
     * Return the actual string message that this object represents.
     * This alternative version does not get passed a context and so
     * uses the app's context. 
     */
    @Override
    public String toString() {
        return getText(Util.getContext());  // try to get app's context
    }

    /**
     * Return the actual string message that this object represents.
     * It's created each time this is getText() is called, based on
     * string resource, parameters, and any grammar transformations.
     * 
     * @param context Context that the string will be displayed in
     */
    public String toString(Context context) {
        return getText(context);
    }

    /**
     * Adjust the NavMessage to incorporate plural grammatical rules. Provide template ID
     * (e.g., R.string.hundreds_alone), the replacement ID (e.g., R.plurals.hundreds_alone),
     * and number whose plural state is to be used to select the replacement text. The replacement
     * text replaces any appearance of the template string in the message's resource string.
     * 
     * @param templateID e.g., R.string.hundreds_alone
     * @param pluralRuleID e.g., R.plurals.hundreds_alone -- pick correct string from this plural list
     * @param quantity integer that determines which plural string from pluralRuleID is chosen
     */
    public void adjustForPlurals(int templateID, int pluralRuleID, long quantity) {
        // Only one plural adjustment is kept; calling this again replaces the earlier template,
        // rule and quantity.
        mPluralInEffect = true;
        mPluralTemplateID = templateID;
        mPluralRuleID = pluralRuleID;
        mQuantity = quantity;
        return;
    }

    // --------------------------- accessors

    public List<Integer> getGrammaticalTransformations() {
        return mGrammaticalTransformations;
    }

    public List getMessageParams() {
        return mMessageParams;
    }

    public int getResourceID() {
        return mResourceID;
    }

    public void setGrammaticalTransformations(List<Integer>  grammaticalTransformationList) {
        mGrammaticalTransformations = grammaticalTransformationList;
    }

    public void setMessageParams(List messageParams) {
        mMessageParams = messageParams;
    }

    public void setResourceID(int resourceID) {
        mResourceID = resourceID;
    }

    // -----------------------------

    /**
     *  NavMessage which will contain a line break when appended to another NavMessage
     */
    public static class LineBreak extends NavMessage {
        public LineBreak() {
            // The text is passed as parameter 0, not as a template, so MessageFormat leaves it
            // unchanged.
            super("\n");  // string that represents a line break
        }
    }

	/**
	 *  NavMessage which will contain a space when appended to another NavMessage
	 */
    public static class Space extends NavMessage {
        public Space() {
            super(" ");  // string that represents a space
        }
    }

}
