/*
 * A French variant of Messagebuilder that post-processes merged sentences with a fixed set of
 * regular-expression rewrites. Each rewrite matches a phrase case-insensitively with any run of
 * whitespace between words and substitutes a reworded phrase. merge runs the parent merge and then
 * replace. replaceText applies the same rewrites statically, so callers need no instance.
 */
package com.lenovo.leos.cloud.sync.common.message;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FrenchMessagebuilder extends Messagebuilder {
	
	/**
	 * Keys are regex patterns that use (?i) for case-insensitive matching, and values are literal
	 * replacements. HashMap gives no fixed order in which the rewrites are applied.
	 */
	private static Map<String,String> hardSentences=new HashMap<String ,String>();
	static{
		hardSentences.put("(?i)Tout\\s+restaurer\\s+réussite", "Restauration complète réussie");
		hardSentences.put("(?i)Tout\\s+sauvegarder\\s+réussite", "Sauvegarde complète réussie");
		hardSentences.put("(?i)Restaurer\\s+journaux\\s+d'appels\\s+réussite", "Restauration journaux d'appels réussie");
		hardSentences.put("(?i)Restaurer\\s+contact\\s+réussite", "Restauration contact réussie");
	}

    protected FrenchMessagebuilder(Context context){
        super(context);
    }
    
    @Override
    public String merge(int... counts) {
        String result = super.merge(counts);
        result = replace(result);
        return result;
    }
    
    /**
     * Null or empty input is returned unchanged. Otherwise every pattern is run through replaceAll
     * over the whole sentence, each pass working on the previous result.
     */
    @Override
    public String replace(String sentence) {
        if(sentence!=null&&sentence.length()>0){
            Set<Map.Entry<String, String>> entrySet = hardSentences.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                sentence = sentence.replaceAll(entry.getKey(), entry.getValue());
            }
        }
        return sentence;
    }
    public static String replaceText(String sentence) {
            if(sentence!=null&&sentence.length()>0){
                Set<Map.Entry<String, String>> entrySet = hardSentences.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    sentence = sentence.replaceAll(entry.getKey(), entry.getValue());
                }
            }
            return sentence;
    }
}
