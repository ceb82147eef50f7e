/*
 * Converts MARS annotation documents, held in the xml_data tree inherited from FormatGEN, into
 * SYNT, COLS and PASSAGE representations or a plain list of token forms, and builds MARS documents
 * from tokenizer and tagger results. Every conversion resets xml_data's traversal cursor with
 * initializeTreeTraversal and walks the tree once, reacting to open events (node states 1 and 2)
 * and close events (state 0) of sample, utterance, phrase, token and solution elements. That
 * cursor is state shared by all conversions on one object, so they must run one after another,
 * never interleaved. The static builders walk each tree sequence element with traverse(1,2,0) and
 * take the next TokenRealization for each node that carries a category position, so the
 * realizations must come in the same order as the trees. addToMARSOutput and both
 * createFullMARSOutput variants rely on addXmlData to fill a sample.
 */
package lpl.tal.format;

import java.io.File;
import java.util.Vector;

import lpl.io.file.DefaultPath;
import lpl.io.file.FileWriter;
import lpl.ml.patterns.TreeSequenceFactorizer;
import lpl.tal.category.CategoriesDefinition;
import lpl.tal.morphosyntax.FullMorphosyntacticInformation;
import lpl.tal.morphosyntax.MorphosyntacticPropositionList;
import lpl.tal.tokenizer.TokenRealization;
import lpl.tal.tokenizer.TokensDefinition;
import lpl.util.tree.IntNode;
import lpl.xml.XmlData;
import lpl.xml.XmlElement;

/**
 * Element and attribute names used by the readers and builders below; a MARS document as read here
 * nests sample, utterance, phrase and token elements, with solution and proposition children under
 * each token.
 */
public class FormatMARS extends FormatGEN
{
    //**************************************************************************************************************************************************//
    //*************************************************************** XML PARSERS REFERENCES *************************************************************//
    //**************************************************************************************************************************************************//


     // The different ELEMENT tags
    //===========================

    public static final String ELEMENT_TOKEN     = "token";

    /**
     * Written by addXmlData and createCleanMARSOutput as a token child carrying one candidate msc
     * value and its frequency; the conversions in this class look only at solution children.
     */
    public static final String ELEMENT_PROPOSITION = "proposition";

    /**
     * A token child holding an msc value and a type; toSYNT picks one by type, toCOLS emits a row
     * for each one that has an msc, and the PASSAGE writers turn it into pos and form attributes
     * of the W element.
     */
    public static final String ELEMENT_SOLUTION  = "solution";


    //----------------------------------------------------------- INFOS ELEMENTS --------------------------------------------------------------------------------//

    public static final String ELEMENT_INFOS_TOKENIZER  = "tokenizer";

    public static final String ELEMENT_INFOS_LEXIQUE      = "lexicon";

    public static final String ELEMENT_INFOS_TAGGER      = "tagger";

    public static final String ELEMENT_INFOS_ANALYZER   = "parser";


    // For SYNT annotations
    public static final String ELEMENT_ENONCE  =  "utterance";
    /**
     * In toSYNT a phrase becomes a category labelled by its type attribute; the PASSAGE writers
     * turn it into a G element with that type, matching on the literal "phrase".
     */
    public static final String ELEMENT_SYNTAGME  =  "phrase";


    // The different ATTRIBUTES tags
    //==============================

    public static final String ATTRIBUTE_TOKEN_POSITION     = "position";

    public static final String ATTRIBUTE_TOKEN_POSITION_MIN = "position_min";

    public static final String ATTRIBUTE_TOKEN_POSITION_MAX = "position_max";


    /**
     * Read by every conversion; the builders write the value of the consumed token realization
     * here.
     */
    public static final String ATTRIBUTE_TOKEN_FORM     = "form";

    /**
     * Written only when a TokensDefinition is passed to addXmlData, with the value returned by
     * token_realization.getId(t).
     */
    public static final String ATTRIBUTE_TOKEN_TYPE     = "regex_type";

    public static final String ATTRIBUTE_TOKEN_SOURCE   = "source";

    public static final String VALUE_ATTRIBUT_TOKEN_SOURCE_MAIN    = "main_lexicon";
    public static final String VALUE_ATTRIBUT_TOKEN_SOURCE_AD_HOC  = "ad-hoc_lexicon";
    public static final String VALUE_ATTRIBUT_TOKEN_SOURCE_ELISION = "elision_lexicon";
    public static final String VALUE_ATTRIBUT_TOKEN_SOURCE_LOCUTION= "locution_lexicon";
    public static final String VALUE_ATTRIBUT_TOKEN_SOURCE_REGEX   = "regex_definition";
    public static final String VALUE_ATTRIBUT_TOKEN_SOURCE_UNKNOWN = "unknown";


    /**
     * Frequency of a proposition, written as the decimal text of l.getFrequency for that entry.
     */
    public static final String ATTRIBUTE_FREQENCY       = "frequency";

    public static final String ATTRIBUTE_INFOS_PARSER_GRAMMAR_TYPE    = "grammar_type";

    public static final String ATTRIBUT_INFOS_TOKENIZER_DEFINITION_TOKENS  = "definition_tokens";

    public static final String ATTRIBUT_INFOS_TAGGER_DEFINITION_CATEGORIES = "definition_categories";

    public static final String ATTRIBUT_INFOS_TAGGER_PATTERNS_MODEL         = "patterns_model";


    public static final String ATTRIBUTE_INFOS_PARSER_NAME                  = "name";
    public static final String ATTRIBUT_INFOS_TAGGER_NAME                   = "name";

    public static final String ATTRIBUT_INFOS_LEXICON_MAIN                   = "main_lexicon";
    public static final String ATTRIBUT_INFOS_LEXICON_AD_HOC                 = "ad-hoc_lexicon";
    public static final String ATTRIBUT_INFOS_LEXICON_ELISION                = "elision_lexicon";
    public static final String ATTRIBUT_INFOS_LEXICON_LOCUTION               = "locution_lexicon";

    /**
     * Read from phrase elements: toSYNT uses it as the category label and treats the value
     * UTTERANCE_LABEL as the start of a new utterance, while the PASSAGE writers copy it onto the
     * G element.
     */
    public static final String ATTRIBUT_SYNTAGME_TYPE = "type";






     // Possible names of each different GRACE lexicon
    //===============================================

    public static String NAME_LEXICON_MAIN       = "DicoLPL_2008_01_27.txt";
    public static String NAME_LEXICON_AD_HOC     = "ad-hoc.txt";
    public static String NAME_LEXICON_ELISION    = "elisions.txt";
    public static String NAME_LEXICON_LOCUTION   = "locutions_blancs_250907_2.txt";




    // Special node identifier
    //========================

    public static final String UTTERANCE_LABEL   = "Ph";

    // Special UTTERANCE label used in SYNT format
    //============================================

    public static final String UTTERANCE_LABEL_VALUE   = "SENT";

    /**
     * Compared with VALUE_NON_OBSERVED by toCOLS to decide whether a token's form is replaced by
     * NON_OBSERVED_TOKEN_FORM_SYMBOL.
     */
    public static final String ATTRIBUTE_TOKEN_STATUS   = "status";

    /**
     * Carries the feature string on solution and proposition elements; toSYNT copies the chosen
     * value to its output under the name "features".
     */
    public static final String ATTRIBUTE_SOLUTION_FEATURES       = "msc";
    /**
     * toSYNT compares it with its type argument; addXmlData writes a value built around
     * VALUE_PARSER_NAME and createCleanMARSOutput writes "manual".
     */
    public static final String ATTRIBUTE_SOLUTION_TYPE  = "type";

    public static final String VALUE_OBSERVED  = "observed";
    public static final String VALUE_NON_OBSERVED  = "non-observed";
    /**
     * Written as the COLS form of a non-observed token when toCOLS is called with its boolean flag
     * set to true.
     */
    public static final String NON_OBSERVED_TOKEN_FORM_SYMBOL = "|";


    public static final String VALUE_GRAMMAR_TYPE_EASY  = "EASY";

    public static final String VALUE_TAGGER_NAME         = "StT1";
    /**
     * Embedded in the solution type that addXmlData writes on each terminal and markup token it
     * builds.
     */
    public static final String VALUE_PARSER_NAME         = "StP1";

    /**
     * Leaves xml_data unset; it must be filled before any conversion runs, as main does with
     * loadXmlFile and the builders do with setXmlData.
     */
    public FormatMARS()
    {
        super();
    }

    /**
     * Keeps the given reference rather than a copy, so every conversion also moves the caller's
     * traversal cursor on that tree.
     */
    public FormatMARS(XmlData xml_data)
    {
        super();
        this.xml_data=xml_data;
    }


    /**
     * Passes the directory and additional file name on to FormatGEN unchanged.
     */
    public FormatMARS(File working_directory, String additional_filename)
    {
        super(working_directory,additional_filename);
    }


    /**
     * Converts the current MARS document into SYNT format, using the solutions of the given type.
     */
    public XmlData toSYNT(CategoriesDefinition c,String type)
    {

        // The output mirrors the source nesting: each handled open event adds a child and moves
        // down into it, and the matching close event moves back up. Solution events add nothing to
        // the output, which is why their closes are not handled. Only the document element gets a
        // format attribute.
        XmlData xml_data_synt=new XmlData();
        xml_data_synt.initializeTreeTraversal();

     // Temporary data

        String msc=null;String label=null;String form=null;

        // utterance_counter runs across the whole document and is not reset by a new sample;
        // phrase_counter numbers the phrases and tokens of one utterance in a single shared
        // sequence. For utterance 2 holding a phrase and then two tokens, the phrase gets index
        // 2.1 and the tokens 2.2 and 2.3.
        int utterance_counter=0; int phrase_counter=0;boolean solution_ok=false;
        int[] syntagme_counter=new int[10000];
        int syntagme_level=0;

    // Initialization of the xml_data_synt

        xml_data_synt.downToChild(xml_data_synt.addChildElement("document"));
        xml_data_synt.addAttribute("format","SYNT_1.0");

        // Rewinds the source cursor, since an earlier conversion may have left it at the end of
        // the tree.
        this.xml_data.initializeTreeTraversal();

        // node states 1 and 2 open an element, state 0 closes it
        traverse:while (this.xml_data.traverse())
        {
            XmlElement current_element=this.xml_data.getCurrentElement();

            if (this.xml_data.getCurrentNodeState()==1 || this.xml_data.getCurrentNodeState()==2)
            {
                // A sample becomes a sample element; its filename is copied only when present and
                // non-empty.
                if  (this.xml_data.getElementName(current_element)=="sample")
                {
                    String sample_filename=this.xml_data.getAttributeValue("filename");
                    xml_data_synt.downToChild(xml_data_synt.addChildElement("sample"));
                    if (sample_filename!=null && sample_filename.length()!=0) xml_data_synt.addAttribute("filename",sample_filename);
                    syntagme_level=0;
                }

                // UTTERANCE EVENT
                else if (this.xml_data.getElementName(current_element)==ELEMENT_ENONCE)
                {

                    // Utterance categories always get the SENT label and an index that is just the
                    // utterance number, e.g. "3" for the third utterance; phrase_counter restarts
                    // so the first phrase or token inside is numbered 1.
                    label=UTTERANCE_LABEL_VALUE;
                    utterance_counter++;phrase_counter=0;
                    syntagme_level=0;
                    syntagme_counter[syntagme_level]++;


                    xml_data_synt.downToChild(xml_data_synt.addChildElement("category"));
                    xml_data_synt.addAttribute("label",label);
                    String index=(new String())+utterance_counter;
                    xml_data_synt.addAttribute("index",index);



                }

                // PHRASE EVENT
                else if (this.xml_data.getElementName(current_element)==ELEMENT_SYNTAGME)
                {
                    // A phrase whose type equals UTTERANCE_LABEL is handled like an utterance: the
                    // counters restart and, because phrase_counter is then 0, no index attribute
                    // is written. Any other phrase takes the next number of the shared sequence,
                    // e.g. "1.3" after two earlier phrases or tokens in utterance 1.
                    label=this.xml_data.getAttributeValue(current_element,ATTRIBUT_SYNTAGME_TYPE);


                    if (label.equals(UTTERANCE_LABEL))
                    {
                        utterance_counter++;phrase_counter=0;
                        syntagme_level=0;
                        syntagme_counter[syntagme_level]++;
                    }

                    else
                    {

                        phrase_counter++;syntagme_level++;
                    }



                    xml_data_synt.downToChild(xml_data_synt.addChildElement("category"));
                    xml_data_synt.addAttribute("label",label);

                    if (phrase_counter>0)
                    {
                        String index=(new String())+utterance_counter+"."+phrase_counter;
                        xml_data_synt.addAttribute("index",index);
                    }


                }

                else if (this.xml_data.getElementName(current_element)==ELEMENT_SOLUTION)
                {

                    // Only the first solution of the requested type is used for each token:
                    // solution_ok stays true until the next token opens. Its msc string is kept as
                    // the features and turned into the label by c.computeLabel; solutions of other
                    // types are ignored.
                    String current_type=this.xml_data.getAttributeValue(current_element,ATTRIBUTE_SOLUTION_TYPE);
                    if (current_type.equals(type) && solution_ok==false)
                    {
                        msc=this.xml_data.getAttributeValue(current_element,ATTRIBUTE_SOLUTION_FEATURES);
                        label=c.computeLabel(msc);
                        solution_ok=true;
                    }
                }



                // TOKEN EVENT
                else if (this.xml_data.getElementName(current_element)==ELEMENT_TOKEN)
                {
                    // Clearing label and msc here means a token with no solution of the requested
                    // type is written with form and index only. Label and features are added at
                    // the token's close, because its solution children are seen only after it
                    // opens.
                    solution_ok=false;label=null;msc=null;
                    form=this.xml_data.getAttributeValue(current_element,ATTRIBUTE_TOKEN_FORM);
                    phrase_counter++;
                    xml_data_synt.downToChild(xml_data_synt.addChildElement("category"));
                    xml_data_synt.addAttribute("form",form);


                }

            }

            else if (this.xml_data.getCurrentNodeState()==0)
            {



                // Each close of a sample, utterance, phrase or token moves the output up once,
                // undoing the single downToChild done at its open.
                if  (this.xml_data.getElementName(current_element)=="sample")
                {

                    xml_data_synt.up();
                    syntagme_level--;
                }

                else if (this.xml_data.getElementName(current_element)==ELEMENT_ENONCE)
                {
                    xml_data_synt.up();
                    syntagme_level--;
                }

                else if (this.xml_data.getElementName(current_element)==ELEMENT_SYNTAGME)
                {
                    xml_data_synt.up();
                    syntagme_level--;
                }

                else if  (this.xml_data.getElementName(current_element)==ELEMENT_TOKEN)
                {

                    // Example: the second token of utterance 1 with a matching solution gets its
                    // label, features and index "1.2" here, then the output cursor returns to the
                    // token's parent category.
                    if (label!=null) xml_data_synt.addAttribute("label",label);
                    if (msc!=null) xml_data_synt.addAttribute("features",msc);
                    xml_data_synt.addAttribute("index",(new String())+utterance_counter+"."+phrase_counter);

                    xml_data_synt.up();syntagme_level--;

                }


            }



        }
        // Undoes the downToChild done for the document element at the start.
        xml_data_synt.up();

         return xml_data_synt;
    }

    //*****************************************************************************************************************************************************//
    //************************************************************************ OUTPUT METHODS *************************************************************//
    //*****************************************************************************************************************************************************//

    /**
     * Returns an COLS formatted version of the current MARS document.
     * @return COLS representation of the current format.
     */
    public FormatCOLS toCOLS(String exclude_token_array)
    {
        // Delegates with the non-observed replacement turned off, so every row keeps the token's
        // own form.
        return this.toCOLS(exclude_token_array,false);
    }

    /**
     * This method converts a FormatMARS object into a FormatCOLS object.
     * @param include_right_context_for_period <code>true</code> replaces the form of non-observed tokens by NON_OBSERVED_TOKEN_FORM_SYMBOL
     * @return a FormatCOLS object.
     */
    public FormatCOLS toCOLS(String exclude_token_array, boolean include_right_context_for_period)
    {

        // forms and category_representations are parallel: entry k of each comes from the same
        // solution element.
        FormatCOLS format_cols=new FormatCOLS();

        format_cols.forms=new Vector();
        format_cols.category_representations=new Vector();

        XmlElement current_element=null;
        String current_form=null,msc=null,representation_type=null;
        String token_type=null;

        this.xml_data.initializeTreeTraversal();

        // Only open events matter here, because every value is taken from attributes at the moment
        // an element opens.
        traverse:while (this.xml_data.traverse())
        {


            if (this.xml_data.getCurrentNodeState()!=1 && this.xml_data.getCurrentNodeState()!=2) continue traverse;

            current_element=this.xml_data.getCurrentElement();

            // A token sets the form and status used by every solution that follows it, until the
            // next token opens.
            if (this.xml_data.getElementName(current_element).equals(this.ELEMENT_TOKEN))
            {
               current_form =this.xml_data.getAttributeValue(current_element,ATTRIBUTE_TOKEN_FORM);
               token_type=this.xml_data.getAttributeValue(current_element,ATTRIBUTE_TOKEN_STATUS);
            }

            if (this.xml_data.getElementName(current_element).equals(this.ELEMENT_SOLUTION))
            {
                // Each solution with an msc adds one row, so a token with two such solutions
                // appears twice with the same form; a solution without msc adds nothing.
                representation_type=this.xml_data.getAttributeValue(current_element,ATTRIBUTE_SOLUTION_TYPE);
                msc=this.xml_data.getAttributeValue(current_element,ATTRIBUTE_SOLUTION_FEATURES );
                if (msc==null) continue;

                // Once replaced, current_form stays the symbol for any later solution of the same
                // token. Solutions met before any token are skipped, since current_form is still
                // null then.
                if (token_type!=null && token_type.equals(VALUE_NON_OBSERVED) && include_right_context_for_period) current_form=NON_OBSERVED_TOKEN_FORM_SYMBOL;

                if (current_form!=null)
                {
                    format_cols.forms.add(current_form);
                    format_cols.category_representations.add(msc);
                }
            }
        }

        return format_cols;
    }


    /**
     * Returns a Vector containing the forms of the tokens occurring in the current document
     */
    public Vector extractListOfForms()
    {
       // One entry per token open event, in document order, whatever the token's solutions;
       // repeated forms are all kept.
       Vector list_of_forms=new Vector();
       XmlElement current_element;

       // Rewinds the shared cursor so the walk always covers the whole document.
       this.xml_data.initializeTreeTraversal();

       traverse:while (this.xml_data.traverse())
        {


            if (this.xml_data.getCurrentNodeState()!=1 && this.xml_data.getCurrentNodeState()!=2) continue traverse;

             current_element=this.xml_data.getCurrentElement();

            if (this.xml_data.getElementName(current_element).equals(this.ELEMENT_TOKEN))
            {
               list_of_forms.add(this.xml_data.getAttributeValue(current_element,ATTRIBUTE_TOKEN_FORM));
            }
       }

       return list_of_forms;
    }


    public FormatPASSAGE toPASSAGE(String current_sample_filename)
    {
        // Sentence ids start at e0.
        return this.toPASSAGE(current_sample_filename,0);
    }


    /**
     * Converts the current MARS document into PASSAGE format; sentence ids start at first_e.
     */
    public FormatPASSAGE toPASSAGE(String current_sample_filename,int first_e)
    {
        /*
                <Document dtdVersion="2.0" file="...">
                    <Sentence id="e0">
                       <T id="t0" start="0" end="5">Hi, I</T>
                       <T id="t1" start="6" end="11">am Jo</T>
                       <T id="t2" start="11" end="13">e.</T>
                       <G id="g0" type="G1">
                            <W id="w0" lemma="Hi" pos="NC" tokens="t0"/>
                            <W id="w1" lemma="i" pos="NC" tokens="t1 t2"/>
                        </G>
                    </Sentence>
                </Document>
        */

        FormatPASSAGE format_passage=new FormatPASSAGE();
        // The PASSAGE tree belongs to format_passage, so the elements added below end up in the
        // returned object.
        XmlData xml_data_passage=format_passage.getXmlData();

        xml_data_passage.initializeTreeTraversal();


        XmlElement current_element;
        // id_e continues across sentences from first_e; id_g, id_t and id_w restart at 0 with each
        // utterance, so group, token and word ids are unique only within one sentence.
        int id_e=first_e,id_g=0,id_t=0,id_w=0;

        int position=0;

        String word_form=null;
        // token_form, token_start and token_end are parallel vectors created at each utterance
        // open; index i in them is also the i of the T id "ti", which matches the id_t value given
        // to the same piece in a W tokens list.
        Vector token_form=null;Vector token_start=null;Vector token_end=null;

        TokenizerFormatPASSAGE tokenizer_passage=new TokenizerFormatPASSAGE();

        String id_list_of_tokens="";


        this.xml_data.initializeTreeTraversal();
        this.xml_data.getCurrentElement();

        // Document is the output root; the sample's filename is later copied onto it as the file
        // attribute.
        xml_data_passage.downToChild(xml_data_passage.addChildElement("Document"));
        xml_data_passage.addAttribute("dtdVersion","2.0");


        traverse:while (this.xml_data.traverse())
        {
            current_element=this.xml_data.getCurrentElement();

            if (this.xml_data.getCurrentNodeState()!=1 && this.xml_data.getCurrentNodeState()!=2)
            {
                // Closes of sample, utterance, phrase and token are the only ones handled;
                // solution closes are skipped because solutions add no element of their own.
                if (this.xml_data.getCurrentNodeState()==0 &&
                    (this.xml_data.getElementName(current_element)=="sample" ||
                    this.xml_data.getElementName(current_element)==FormatMARS.ELEMENT_ENONCE||
                    this.xml_data.getElementName(current_element)==FormatMARS.ELEMENT_SYNTAGME ||
                    this.xml_data.getElementName(current_element)==FormatMARS.ELEMENT_TOKEN
                ))
                {
                    // T elements are built only at utterance close, when the full token list is
                    // known. Inserting each at index 0 from the last entry to the first leaves
                    // them in ascending order: with three tokens, t2 is inserted, then t1 before
                    // it, then t0, giving t0, t1, t2 ahead of the G and W children.
                    if (this.xml_data.getElementName(current_element)==FormatMARS.ELEMENT_ENONCE)
                    {
                        // the T elements are inserted at the beginning of the sentence
                        XmlElement current_sentence_element=xml_data_passage.getCurrentElement();
                        for(int i=token_form.size()-1;i>=0;i--)
                        {
                            XmlElement t_element=xml_data_passage.insertChildElementAt(current_sentence_element,0,"T");
                            xml_data_passage.addText(t_element,(String)token_form.get(i));
                            xml_data_passage.addAttribute(t_element,"id","t"+i);
                            xml_data_passage.addAttribute(t_element,"start",(String)token_start.get(i));
                            xml_data_passage.addAttribute(t_element,"end",(String)token_end.get(i));
                        }
                    }
                    // A sample adds no element of its own, so its close must not move up;
                    // utterance, phrase and token closes each undo one addChildElementAndDown.
                    if (this.xml_data.getElementName(current_element)!="sample") xml_data_passage.up();
                 }
            }

            else if ((this.xml_data.getElementName(current_element)=="sample"))
            {
                // The filename goes on the current element, which is Document at this point.
                xml_data_passage.addAttribute("file",this.xml_data.getAttributeValue(current_element,"filename"));
            }

            else if ((this.xml_data.getElementName(current_element)=="utterance"))
            {
                // A Sentence is opened per utterance and the per-sentence counters and token
                // vectors restart; phrases and tokens are expected inside an utterance, since the
                // vectors are only created here.
                xml_data_passage.addChildElementAndDown("Sentence");
                xml_data_passage.addAttribute("id","e"+id_e);
                id_e++;id_g=0;
                id_t=0;
                id_w=0;
                token_form=new Vector();
                token_start=new Vector();
                token_end=new Vector();
            }

            else if ((this.xml_data.getElementName(current_element)=="phrase"))
            {
                // Each phrase becomes a G with the phrase's type copied as it stands.
                xml_data_passage.addChildElementAndDown("G");
                xml_data_passage.addAttribute("id","g"+id_g);
                xml_data_passage.addAttribute("type",this.xml_data.getAttributeValue(current_element,"type"));
                id_g++;
            }

            else if ((this.xml_data.getElementName(current_element)=="token"))
            {
                xml_data_passage.addChildElementAndDown("W");
                xml_data_passage.addAttribute("id","w"+id_w);
                word_form=this.xml_data.getAttributeValue(current_element,"form");
                // position must be numeric text, as Integer.parseInt throws NumberFormatException
                // otherwise. The tokenizer splits the word form into pieces whose offsets are
                // relative to the word, so they are shifted by position: if a word at position 6
                // yields a piece starting at 3 and ending at 5, its T gets start 9 and end 11.
                position=Integer.parseInt(this.xml_data.getAttributeValue(current_element,"position"));
                tokenizer_passage.split(word_form);

                id_list_of_tokens=new String();

                for(int i=0;i<tokenizer_passage.getListSize();i++)
                {
                    token_form.add(tokenizer_passage.getToken(i));
                    token_start.add((new String())+(position+tokenizer_passage.getTokenStartingPosition(i)));
                    token_end.add((new String())+(position+tokenizer_passage.getTokenEndingPosition(i)));
                    // Collects the T ids this W spans, e.g. "t4 t5 " for a word split into two
                    // pieces when four pieces already exist in the sentence; trim drops the
                    // trailing space.
                    id_list_of_tokens=id_list_of_tokens+"t"+id_t+" ";
                    id_t++;
                }
                id_list_of_tokens=id_list_of_tokens.trim();

                xml_data_passage.addAttribute("tokens",id_list_of_tokens);
                id_w++;


            }

            else if ((this.xml_data.getElementName(current_element)==this.ELEMENT_SOLUTION))
            {
                // Lands on the W opened for the enclosing token, since the output cursor is still
                // inside it; the word form read at token open is repeated as form.
                xml_data_passage.addAttribute("pos",format_passage.featuresToPOS(this.xml_data.getAttributeValue(current_element,"msc")));
                xml_data_passage.addAttribute("form",word_form);
            }

        }

        // Closes the Document element opened before the walk.
        xml_data_passage.up();


        return format_passage;
    }



    /**
     * Writes the utterances of the current MARS document one by one as PASSAGE sentences.
     * @param fw The FileWriter we do the writing to.
     * @param first_e the id of the first sentence to be written
     * @return the id following the last written sentence
     */
    public int writeSentencesInPASSAGE(String current_sample_filename,FileWriter fw,int first_e)
    {
        // Starts at first_e and grows by one per written sentence; returning it lets the next call
        // continue the e ids without a gap.
        int return_status=first_e;


        XmlElement current_element;
        int id_e=first_e,id_g=0,id_t=0,id_w=0;

        int position=0;

        String word_form=null;
        Vector token_form=null;Vector token_start=null;Vector token_end=null;

        TokenizerFormatPASSAGE tokenizer_passage=new TokenizerFormatPASSAGE();

        String id_list_of_tokens="";

        // Rebuilt at each utterance with only a Sentence element, so each XmlData holds one
        // sentence and is written as soon as its utterance closes.
        XmlData xml_data_passage=null;


        this.xml_data.initializeTreeTraversal();
        this.xml_data.getCurrentElement();


        traverse:while (this.xml_data.traverse())
        {
            current_element=this.xml_data.getCurrentElement();

            if (this.xml_data.getCurrentNodeState()!=1 && this.xml_data.getCurrentNodeState()!=2)
            {
                // Unlike toPASSAGE, sample elements add nothing here, so their closes are not
                // listed; phrases and tokens must occur inside an utterance, since
                // xml_data_passage is only created at an utterance open.
                if (this.xml_data.getCurrentNodeState()==0 &&
                     (this.xml_data.getElementName(current_element)==FormatMARS.ELEMENT_ENONCE||
                    this.xml_data.getElementName(current_element)==FormatMARS.ELEMENT_SYNTAGME ||
                    this.xml_data.getElementName(current_element)==FormatMARS.ELEMENT_TOKEN
                ))
                {
                    if (this.xml_data.getElementName(current_element)==FormatMARS.ELEMENT_ENONCE)
                    {
                        XmlElement current_sentence_element=xml_data_passage.getCurrentElement();
                        for(int i=token_form.size()-1;i>=0;i--)
                        {
                            XmlElement t_element=xml_data_passage.insertChildElementAt(current_sentence_element,0,"T");
                            xml_data_passage.addText(t_element,(String)token_form.get(i));
                            xml_data_passage.addAttribute(t_element,"id","t"+i);
                            xml_data_passage.addAttribute(t_element,"start",(String)token_start.get(i));
                            xml_data_passage.addAttribute(t_element,"end",(String)token_end.get(i));
                        }
                        // After the T elements are put in front exactly as in toPASSAGE, the whole
                        // Sentence subtree is written to fw using the per-sentence tree's lexicon,
                        // and the count of written sentences grows.
                        XmlData.writeXmlElement(fw,xml_data_passage.getLexicon(),current_sentence_element,1);
                        return_status++;

                     }
                     // Moves back up one level; at a sentence close this leaves the Sentence,
                     // whose tree is replaced at the next utterance.
                     xml_data_passage.up();
                 }
            }

            else if (this.xml_data.getElementName(current_element)==FormatMARS.ELEMENT_ENONCE)
            {
                xml_data_passage=new XmlData();
                xml_data_passage.initializeTreeTraversal();
                xml_data_passage.addChildElementAndDown("Sentence");
                xml_data_passage.addAttribute("id","e"+id_e);
                id_e++;id_g=0;
                id_t=0;
                id_w=0;
                token_form=new Vector();
                token_start=new Vector();
                token_end=new Vector();
            }

            else if ((this.xml_data.getElementName(current_element)=="phrase"))
            {
                xml_data_passage.addChildElementAndDown("G");
                xml_data_passage.addAttribute("id","g"+id_g);
                xml_data_passage.addAttribute("type",this.xml_data.getAttributeValue(current_element,"type"));
                id_g++;
            }

            else if (this.xml_data.getElementName(current_element)==FormatMARS.ELEMENT_TOKEN)
            {
               xml_data_passage.addChildElementAndDown("W");
                xml_data_passage.addAttribute("id","w"+id_w);
                word_form=this.xml_data.getAttributeValue(current_element,"form");
                // The piece offsets are shifted by this position in the same way as in toPASSAGE.
                position=Integer.parseInt(this.xml_data.getAttributeValue(current_element,"position"));

                tokenizer_passage.split(word_form);

                id_list_of_tokens=new String();

                for(int i=0;i<tokenizer_passage.getListSize();i++)
                {
                    token_form.add(tokenizer_passage.getToken(i));
                    token_start.add((new String())+(position+tokenizer_passage.getTokenStartingPosition(i)));
                    token_end.add((new String())+(position+tokenizer_passage.getTokenEndingPosition(i)));
                    id_list_of_tokens=id_list_of_tokens+"t"+id_t+" ";
                    id_t++;
                }
                id_list_of_tokens=id_list_of_tokens.trim();

                xml_data_passage.addAttribute("tokens",id_list_of_tokens);

                id_w++;
            }

            else if (this.xml_data.getElementName(current_element)==FormatMARS.ELEMENT_SOLUTION)
            {
                // Lands on the W of the enclosing token, together with the word form read when
                // that token opened.
                xml_data_passage.addAttribute("pos",FormatPASSAGE.featuresToPOS(this.xml_data.getAttributeValue(current_element,"msc")));

                xml_data_passage.addAttribute("form",word_form);
             }
        }
        // Example: with first_e 10 and three utterances, sentences e10, e11 and e12 are written
        // and 13 is returned.
        return return_status;
    }





    /**
     * Builds a MARS document made of category elements from the token realizations and their tree sequences.
     */
    public static FormatMARS createOutput(CategoriesDefinition c,Vector token_realization_vector,Vector tree_sequence_vector,String current_sample_filename)
    {
        // The tree built here uses nested category elements labelled from c, unlike the utterance
        // and token elements of addXmlData.
        XmlData xml_data=new XmlData();

        // category_position -1 marks a non-terminal node; any other value makes the node take the
        // next token realization.
        int category_position=-1;
        String form=null;

        String category_id; String category_label;

        String features=null;
        Object data=null;
        // i_realization is shared by all trees of tree_sequence_vector, so
        // token_realization_vector must list realizations in the order the traversal reaches nodes
        // with a category position across the whole sequence.
        int i_realization=0;

        // The format attribute goes on the document element through the cursor set by
        // initializeTreeTraversal; a single sample then holds all trees.
        xml_data.addChildElement("document");
        xml_data.initializeTreeTraversal();
        xml_data.addAttribute(xml_data.getCurrentElement(),"format","MARS_1.0");
        xml_data.addChildElementAndDown("sample");
        xml_data.addAttribute("filename",current_sample_filename);


        xml_data.getCurrentElement();

        traverse:for(int j=0;j<tree_sequence_vector.size();j++)
        {

            // Each element of the sequence is one tree; its root's id is the global tree index
            // used to look the category up in c.
            TreeSequenceFactorizer.TreeSequenceElement tse=(TreeSequenceFactorizer.TreeSequenceElement)tree_sequence_vector.get(j);
            tse.initializeTreeTraversal();

            IntNode current_node=tse.getCurrentNode();
            int global_tree_index=current_node.getId();

            // The root is labelled with its id from c, while inner nodes prefer c's label and fall
            // back to the id when the label is null or empty.
            category_id=c.getIdFromGlobalTreeIndex(global_tree_index);

            category_position=((TreeSequenceFactorizer.DataTreeSequenceElement)current_node.getData()).getCategoryPosition();


            if (category_position==-1) // non-terminal element
            {
               form=null; features=null;
            }
            else
            {

                TokenRealization token_realization=(TokenRealization)token_realization_vector.get(i_realization);
                form=token_realization.getValue();
                data=token_realization.getData();
                // features is set from computeOptimalProposition for this node's index only when
                // the realization's data is FullMorphosyntacticInformation.
                if (data instanceof FullMorphosyntacticInformation)
                {
                    features=((FullMorphosyntacticInformation)data).computeOptimalProposition(c,global_tree_index);
                }

                i_realization++;

            }


            xml_data.addChildElementAndDown("category");
            xml_data.addAttribute("label",category_id);

             if (features!=null) xml_data.addAttribute("features",features);
             if (form!=null) xml_data.addAttribute("form",form);

            // A root with no children is closed at once; otherwise the loop opens a category for
            // displacement 1 or 2 and moves up for displacement 0, and the up after the loop
            // closes the root itself.
            if (current_node.getChildNumber()==0) xml_data.up();
            else
            {


                // displacements 1 and 2 open a node, displacement 0 closes it
                while(tse.traverse(1,2,0)!=null)
                {

                    current_node=tse.getCurrentNode();
                    global_tree_index=current_node.getId();

                    category_label=c.getLabelFromGlobalTreeIndex(global_tree_index);

                    if (category_label==null || category_label.length()==0) category_label=c.getIdFromGlobalTreeIndex(global_tree_index);

                     category_position=((TreeSequenceFactorizer.DataTreeSequenceElement)current_node.getData()).getCategoryPosition();

                    if (category_position==-1) // non-terminal element
                    {
                        // A non-terminal inner node has no form and uses its label from c as
                        // features.
                        form=null; features=c.getLabelFromGlobalTreeIndex(global_tree_index);
                    }
                    else
                    {

                        TokenRealization token_realization=(TokenRealization)token_realization_vector.get(i_realization);
                        form=token_realization.getValue();
                        data=token_realization.getData();
                        if (data instanceof FullMorphosyntacticInformation)
                        {
                            features=((FullMorphosyntacticInformation)data).computeOptimalProposition(c,global_tree_index);
                        }

                        i_realization++;

                    }

                    if (tse.getDisplacement()==1 || tse.getDisplacement()==2)
                    {
                        xml_data.addChildElementAndDown("category");

                         xml_data.addAttribute("label",category_label);

                        if (features!=null) xml_data.addAttribute("features",features);
                        if (form!=null) xml_data.addAttribute("form",form);

                     }
                    else if (tse.getDisplacement()==0)
                    {
                        xml_data.up();
                    }

                }
                xml_data.up();


            }


        }

        // Moves back out of sample and document before the tree is wrapped in a new FormatMARS.
        xml_data.up();  // sample
        xml_data.up(); //document

        FormatMARS format_mars=new FormatMARS();
        format_mars.setXmlData(xml_data);



        return format_mars;


    }

    /**
     * Delegates with no TokensDefinition, so the tokens get no regex_type attribute.
     */
    public static FormatMARS createFullMARSOutput(CategoriesDefinition c,Vector token_realization_vector,Vector tree_sequence_vector,String current_sample_filename)
    {
        return createFullMARSOutput(null,c,token_realization_vector,tree_sequence_vector,current_sample_filename);
    }

    public static FormatMARS createFullMARSOutput(TokensDefinition t,CategoriesDefinition c,Vector token_realization_vector,Vector tree_sequence_vector,String current_sample_filename)
    {
        // Passing null makes addToMARSOutput start a new document instead of adding to an existing
        // one.
        return addToMARSOutput(null,t,c,token_realization_vector,tree_sequence_vector,current_sample_filename);



    }

    public static FormatMARS addToMARSOutput(FormatMARS format_mars,TokensDefinition t,CategoriesDefinition c,Vector <TokenRealization> token_realization_vector,Vector <TreeSequenceFactorizer.TreeSequenceElement> tree_sequence_vector,String current_sample_filename)
    {
        XmlData xml_data=null;

        // With no existing object, a new document is made with format MARS_1.0 and its first
        // sample, and the new object is what gets returned.
        if (format_mars==null)
        {
            format_mars=new FormatMARS();
            xml_data=new XmlData();
            format_mars.setXmlData(xml_data);
            xml_data.addChildElement("document");
            xml_data.initializeTreeTraversal();
            xml_data.addAttribute(xml_data.getCurrentElement(),"format","MARS_1.0");
            xml_data.addChildElementAndDown("sample");
            xml_data.addAttribute("filename",current_sample_filename);

        }
        else
        {
            // With an existing object, the cursor is reset to the document element and one more
            // sample is appended under it, so several files can be gathered in one MARS document;
            // the same object is returned.
            xml_data=format_mars.getXmlData();
            xml_data.initializeTreeTraversal();
            xml_data.addChildElementAndDown("sample");
            xml_data.addAttribute("filename",current_sample_filename);
        }

        XmlData xml_data_elementary=addXmlData(xml_data,t,c,token_realization_vector,tree_sequence_vector);



        // The two ups leave the sample and then the document once addXmlData has added all trees.
        xml_data_elementary.up();  // sample
        xml_data_elementary.up(); //document



        return format_mars;


    }

    /**
     * Appends the trees of tree_sequence_vector under the current element of xml_data and returns
     * that same object. A non-terminal root opens an utterance; nodes with a category position
     * consume realizations in order and become tokens with their propositions; markup nodes become
     * form-less tokens holding a solution.
     */
    public static XmlData addXmlData(XmlData xml_data,TokensDefinition t,CategoriesDefinition c,Vector <TokenRealization> token_realization_vector,Vector <TreeSequenceFactorizer.TreeSequenceElement> tree_sequence_vector)
    {
        // Kept across nodes so the regex_type id is taken from the realization just consumed.
        TokenRealization token_realization=null;
        String form;


        String features=null;String h;
        Object token_data=null;
        MorphosyntacticPropositionList l=null;
        // Shared by all trees, so realizations must be ordered as the traversal reaches nodes with
        // a category position across the whole sequence.
        int i_realization=0;

        traverse:for(int j=0;j<tree_sequence_vector.size();j++)
        {

            TreeSequenceFactorizer.TreeSequenceElement tse=tree_sequence_vector.get(j);
            tse.initializeTreeTraversal();

            IntNode current_node=tse.getCurrentNode();
            int global_tree_index=current_node.getId();

            h=c.getIdFromGlobalTreeIndex(global_tree_index);

            int category_position=((TreeSequenceFactorizer.DataTreeSequenceElement)current_node.getData()).getCategoryPosition();


            // For the root, a terminal becomes a token whose features go straight into a
            // "features" attribute rather than into a solution child.
            if (category_position==-1) // non-terminal element
            {
                form=null; features=null;
            }
            else
            {

                token_realization=token_realization_vector.get(i_realization);
                form=token_realization.getValue();
                token_data=token_realization.getData();
                // A realization whose data is not FullMorphosyntacticInformation gives a token
                // with no features and no propositions.
                if (token_data instanceof FullMorphosyntacticInformation)
                {
                    features=((FullMorphosyntacticInformation)token_data).computeOptimalProposition(c,global_tree_index);
                    l=((FullMorphosyntacticInformation)token_data).propositions;
                }
                else
                {
                    features=null; l=null;
                }

                i_realization++;

            }

            if (form!=null)
            {
                xml_data.addChildElementAndDown(FormatMARS.ELEMENT_TOKEN);
                xml_data.addAttribute(ATTRIBUTE_TOKEN_FORM,form);
                if (t!=null) xml_data.addAttribute(ATTRIBUTE_TOKEN_TYPE,token_realization.getId(t));
                if (features!=null) xml_data.addAttribute("features",features);

                // One proposition per entry of the realization's list, each with its msc and
                // frequency, so two candidates give two proposition children.
                for (int i_proposition=0;l!=null && i_proposition<l.getListSize();i_proposition++)
                {
                    xml_data.addChildElementAndDown(ELEMENT_PROPOSITION);
                    xml_data.addAttribute(ATTRIBUTE_SOLUTION_FEATURES,l.getMSC(i_proposition));
                    xml_data.addAttribute(ATTRIBUTE_FREQENCY,(new String())+l.getFrequency(i_proposition));
                    xml_data.up();
                }


            }
            else
            {
                // A non-terminal root becomes an utterance; its children are added inside it by
                // the loop below.
                xml_data.addChildElementAndDown(FormatMARS.ELEMENT_ENONCE);
            }

            if (current_node.getChildNumber()==0) xml_data.up();
            else
            {

                // displacements 1 and 2 open a node, displacement 0 closes it
                while(tse.traverse(1,2,0)!=null)
                {

                    current_node=tse.getCurrentNode();
                    global_tree_index=current_node.getId();

                    h=c.getLabelFromGlobalTreeIndex(global_tree_index);

                    if (h==null || h.length()==0) h=c.getIdFromGlobalTreeIndex(global_tree_index);

                    // Inner nodes fall into three cases of category position: -1 non-terminal, -3
                    // markup, and anything else a terminal that consumes the next realization.
                    int current_position=((TreeSequenceFactorizer.DataTreeSequenceElement)current_node.getData()).getCategoryPosition();

                    if (current_position==-1) // non-terminal element
                    {
                        form=null; features=c.getLabelFromGlobalTreeIndex(global_tree_index);
                    }
                    else if (current_position==-3) // markup element
                    {
                        // A markup node has no form; its category id from c is later written as
                        // the msc of its solution.
                        form=null; features=c.getIdFromGlobalTreeIndex(global_tree_index);
                    }

                    else
                    {
                        token_realization=token_realization_vector.get(i_realization);
                        form=token_realization.getValue();
                        token_data=token_realization.getData();
                        if (token_data instanceof FullMorphosyntacticInformation)
                        {
                            features=((FullMorphosyntacticInformation)token_data).computeOptimalProposition(c,global_tree_index);
                            l=((FullMorphosyntacticInformation)token_data).propositions;
                        }
                        else
                        {
                            features=null; l=null;
                        }



                        i_realization++;

                     }



                    if (tse.getDisplacement()==1 || tse.getDisplacement()==2)
                     {

                        // A terminal inner node becomes a token with a solution typed with
                        // VALUE_PARSER_NAME, followed by its propositions; a non-terminal inner
                        // node adds no element here.
                        if (form!=null)
                        {
                            xml_data.addChildElementAndDown(FormatMARS.ELEMENT_TOKEN);
                            xml_data.addAttribute(ATTRIBUTE_TOKEN_FORM,form);
                            if (t!=null) xml_data.addAttribute(ATTRIBUTE_TOKEN_TYPE,token_realization.getId(t) );
                            if (features!=null)
                            {
                                xml_data.addChildElementAndDown(ELEMENT_SOLUTION);
                                xml_data.addAttribute(ATTRIBUTE_SOLUTION_FEATURES,features);
                                xml_data.addAttribute(ATTRIBUTE_SOLUTION_TYPE,"lpl_"+VALUE_PARSER_NAME+"_2010");

                                xml_data.up();
                            }

                            for (int i_proposition=0;l!=null && i_proposition<l.getListSize();i_proposition++)
                            {
                                xml_data.addChildElementAndDown(ELEMENT_PROPOSITION);
                                xml_data.addAttribute(ATTRIBUTE_SOLUTION_FEATURES,l.getMSC(i_proposition));
                                xml_data.addAttribute(ATTRIBUTE_FREQENCY,(new String())+l.getFrequency(i_proposition));
                                xml_data.up();
                            }
                         }
                        else if (current_position==-3)
                        {
                            // A markup node opens a token with no form and a solution whose msc is
                            // the category id; the up leaves only the solution, so the token stays
                            // open until the node's displacement-0 event.
                            xml_data.addChildElementAndDown(FormatMARS.ELEMENT_TOKEN);
                            xml_data.addChildElementAndDown(ELEMENT_SOLUTION);
                            xml_data.addAttribute(ATTRIBUTE_SOLUTION_FEATURES,features);
                            xml_data.addAttribute(ATTRIBUTE_SOLUTION_TYPE,"lpl_"+VALUE_PARSER_NAME+"_2010");
                             xml_data.up();
                        }


                    }
                    else if (tse.getDisplacement()==0)
                    {
                        xml_data.up();
                    }

                }
                xml_data.up();


            }

        }
        // Returns the XmlData passed in, with its cursor where the last up left it.
        return xml_data;
    }


    /**
     * Builds a MARS document from the token realizations, using the categories of token_category_vector as manual solutions.
     * Utterances in which a token category does not match its tree node are removed.
     */
    public static FormatMARS createCleanMARSOutput(CategoriesDefinition c,Vector token_realization_vector,Vector tree_sequence_vector,Vector token_category_vector,String current_sample_filename)
    {

        // Builds the same token layout as addXmlData, but the features come from
        // token_category_vector instead of the tagger's best proposition, and solutions are typed
        // "manual".
        XmlData xml_data=new XmlData();

        String form;
        TokenRealization token_realization=null;
        String features=null;String h1;
        String token_id=null;
        Object data=null;
        MorphosyntacticPropositionList l=null;


        int i_realization=0;

        // ok marks the current utterance as valid; it is set to true when a tree's root is
        // non-terminal and to false whenever a terminal's tree index differs from the one c
        // computes for its manual category.
        boolean ok=true;

        // Stays 0 for every call to computeGlobalTreeIndex below.
        int offset=0;
        String proposed_msc;
        int removed_utterance=0;
        // Holds the ranks of the sample's children to delete once all trees are built;
        // removed_utterance counts them and i counts all trees.
        Vector remove_at_positions=new Vector();
        int i=0;

        xml_data.addChildElement("document");
        xml_data.initializeTreeTraversal();
        xml_data.addAttribute(xml_data.getCurrentElement(),"format","MARS_1.0");
        xml_data.addChildElementAndDown("sample");
        xml_data.addAttribute("filename",current_sample_filename);


        xml_data.getCurrentElement();

        traverse:for(int j=0;j<tree_sequence_vector.size();j++)
        {

            TreeSequenceFactorizer.TreeSequenceElement tse=(TreeSequenceFactorizer.TreeSequenceElement)tree_sequence_vector.get(j);
            tse.initializeTreeTraversal();

            IntNode current_node=tse.getCurrentNode();
            int global_tree_index=current_node.getId();

             h1=c.getIdFromGlobalTreeIndex(global_tree_index);

            int position=((TreeSequenceFactorizer.DataTreeSequenceElement)current_node.getData()).getCategoryPosition();


            if (position==-1) // non-terminal element
            {
               form=null; features=null;
            }
            else
            {

                // token_category_vector must be parallel to token_realization_vector, since both
                // are read at i_realization.
                token_id=(String)token_category_vector.get(i_realization);

                // Compares the tree node with the index c computes for the manual category id,
                // passing 2 as a byte and offset 0.
                if (global_tree_index!=c.computeGlobalTreeIndex(token_id,(byte)2,offset )) ok=false;


                token_realization=(TokenRealization)token_realization_vector.get(i_realization);
                form=token_realization.getValue();
                data=token_realization.getData();
                if (data instanceof FullMorphosyntacticInformation)
                {
                    proposed_msc=((FullMorphosyntacticInformation)data).computeOptimalProposition(c,global_tree_index);
                    l=((FullMorphosyntacticInformation)data).propositions;
                    // Only realizations with FullMorphosyntacticInformation get the manual id as
                    // features and keep their propositions.
                    features=token_id;
                }
                else
                {
                    features=null; l=null;
                }

                i_realization++;

            }


            if (form!=null)
            {
                xml_data.addChildElementAndDown(FormatMARS.ELEMENT_TOKEN);
                xml_data.addAttribute(ATTRIBUTE_TOKEN_FORM,form);
                if (features!=null) xml_data.addAttribute("features",features);


                for (int i_proposition=0;l!=null && i_proposition<l.getListSize();i_proposition++)
                {
                    xml_data.addChildElementAndDown(ELEMENT_PROPOSITION);
                    xml_data.addAttribute(ATTRIBUTE_SOLUTION_FEATURES,l.getMSC(i_proposition));
                    xml_data.addAttribute(ATTRIBUTE_FREQENCY,(new String())+l.getFrequency(i_proposition));
                    xml_data.up();
                }

            }
            else
            {

                // Each non-terminal root opens an utterance and starts a fresh check.
                xml_data.addChildElementAndDown(FormatMARS.ELEMENT_ENONCE);
                ok=true;

            }

            // A tree with no children is counted in i but never recorded for removal.
            if (current_node.getChildNumber()==0) {xml_data.up(); i++;}
            else
            {


                // displacements 1 and 2 open a node, displacement 0 closes it
                while(tse.traverse(1,2,0)!=null)
                {

                    current_node=tse.getCurrentNode();
                    global_tree_index=current_node.getId();

                    h1=c.getLabelFromGlobalTreeIndex(global_tree_index);

                    if (h1==null || h1.length()==0) h1=c.getIdFromGlobalTreeIndex(global_tree_index);

                    int current_position=((TreeSequenceFactorizer.DataTreeSequenceElement)current_node.getData()).getCategoryPosition();

                    if (current_position==-1) // non-terminal element
                    {
                        form=null; features=c.getLabelFromGlobalTreeIndex(global_tree_index);
                    }
                    else
                    {

                        token_id=(String)token_category_vector.get(i_realization);

                        if (global_tree_index!=c.computeGlobalTreeIndex(token_id,(byte)2,offset )) ok=false;


                        token_realization=(TokenRealization)token_realization_vector.get(i_realization);
                        form=token_realization.getValue();
                        data=token_realization.getData();
                        if (data instanceof FullMorphosyntacticInformation)
                        {
                            proposed_msc=((FullMorphosyntacticInformation)data).computeOptimalProposition(c,global_tree_index);
                            l=((FullMorphosyntacticInformation)data).propositions;
                            features=token_id;

                        }
                        else
                        {
                            features=null; l=null;
                        }

                        i_realization++;

                     }



                    if (tse.getDisplacement()==1 || tse.getDisplacement()==2)
                     {

                        if (form!=null)
                        {
                             xml_data.addChildElementAndDown(FormatMARS.ELEMENT_TOKEN);
                            xml_data.addAttribute(ATTRIBUTE_TOKEN_FORM,form);
                            if (features!=null)
                            {
                                // The solution carries the manual category id and the type
                                // "manual".
                                xml_data.addChildElementAndDown(ELEMENT_SOLUTION);
                                xml_data.addAttribute(ATTRIBUTE_SOLUTION_FEATURES,features);
                                xml_data.addAttribute(ATTRIBUTE_SOLUTION_TYPE,"manual");
                                xml_data.up();
                            }


                            for (int i_proposition=0;l!=null && i_proposition<l.getListSize();i_proposition++)
                            {
                                xml_data.addChildElementAndDown(ELEMENT_PROPOSITION);
                                xml_data.addAttribute(ATTRIBUTE_SOLUTION_FEATURES,l.getMSC(i_proposition));
                                xml_data.addAttribute(ATTRIBUTE_FREQENCY,(new String())+l.getFrequency(i_proposition));
                                xml_data.up();
                            }
                         }

                    }
                    else if (tse.getDisplacement()==0)
                    {

                        xml_data.up();

                    }

                }

                xml_data.up();


                // Every tree adds one child to the sample and is counted in i, and flagged trees
                // are recorded by that rank.
                if (ok==false)
                {
                    // Example: for three trees where only the second has a mismatch,
                    // remove_at_positions holds 1 and the message reads "Number of removed
                    // sentences = 1 on 3".
                    remove_at_positions.add(new Integer(i));
                    removed_utterance++;
                }
                i++;
            }


        }
        // The cursor is back at the sample here, so the recorded ranks index its children.
        xml_data.removeChildNodesAt(remove_at_positions);



        // Reports on standard output how many trees were dropped out of all trees built.
        System.out.println("Number of removed sentences = "+removed_utterance+" on "+i);

        xml_data.up();  // sample
        xml_data.up(); //document

        FormatMARS format_mars=new FormatMARS();
        format_mars.setXmlData(xml_data);



        return format_mars;


    }






    public static void main(String[] args)
    {
        // A DefaultPath is created before DefaultPath.RESSOURCE is read; the instance itself is
        // not kept.
        new DefaultPath();

        File directory=new File(DefaultPath.RESSOURCE,"GRACE");


        String categories_definition_filename="categories_definition_tree_structure_v_1_0_PB.xml";


        CategoriesDefinition c=new CategoriesDefinition();
        // The categories definition is read from the GRACE resource directory; toSYNT needs it to
        // turn msc values into labels.
        c.readCategoriesDefinition(directory,categories_definition_filename);

        File input_directory=new File(DefaultPath.RESSOURCE,"EASY//DATA//GS_EASY//REFERENCE_MARS");

        String file_name="litteraire_3_complet.xml";


        FormatMARS format_mars=new FormatMARS();
        // Loads a reference MARS file, prints its format, converts it to SYNT using one solution
        // type, and writes the result into the same directory under a new name.
        format_mars.loadXmlFile(input_directory,file_name);
        System.out.println("Format = "+format_mars.getFormat());

        XmlData xml_data_synt=format_mars.toSYNT(c,"lpl_easy_2004");

        xml_data_synt.writeXmlFile(input_directory,"litteraire_3_complet_synt.xml");





    }

}
