package fr.brinelix.natorb.utils;

import fr.natsystem.copyright.NsCopyright;

import java.util.StringTokenizer;

/**
 * Classe de transformation des clauses where.
 *
 */
@NsCopyright
public class UtilParse {
	/**
	 * 	Cette méthode supprime les ":", double les "=", remplace les "'" par des guillemets,
	 * puis remplace dans la chaine "whereClause" les "?" par un @ et, avec un StringTokenizer,
	 * remplace ensuite chaque @ par POS+la position.
	 * 
	 * @param whereClause représente la chaîne de fin de requête
	 * @return whereClause avec chaque @ remplacé par POSi avec i = position
	 */
	public static String parseWhereClause(String whereClause){
		
		// Example: "a=? and b='x'" becomes "a==POS0 and b==\"x\"".
		whereClause=whereClause.replaceAll(":", "");
		whereClause = whereClause.replaceAll("=", "==");
		whereClause=whereClause.replaceAll("'", "\"");
		// '?' is swapped for '@' first so the tokenizer and replaceFirst work on one marker. '@'
		// has no special meaning as a regex.
		whereClause=whereClause.replace('?', '@');
		
		StringTokenizer stoken = new StringTokenizer(whereClause,"@");
		
		if(stoken.hasMoreTokens()){
			// countTokens stays constant because no token is consumed. Numbering starts at 0, one
			// replacement per token.
			for(int i=0; i<stoken.countTokens(); i++){
				whereClause =whereClause.replaceFirst("@","POS"+i );
			}
		}
		
		return whereClause;
		
	}
}
