package fr.brinelix.natorb.utils;

import fr.natsystem.copyright.NsCopyright;

/**
 * Classe de transformation des clauses where.
 *
 */
@NsCopyright
public class UtilParse {
	/**
	 * 	Cette méthode supprime les ":", double les "=" seuls (pas ceux de ">=", "<=", "!="),
	 * remplace les "'" par des guillemets, puis remplace dans la chaine "whereClause" les "?"
	 * par un @ et remplace ensuite chaque @ par POS+la position.
	 * 
	 * @param whereClause représente la chaîne de fin de requête
	 * @return whereClause avec chaque @ remplacé par POSi avec i = position
	 */
	public static String parseWhereClause(String whereClause){
		
		// Example: "a=? and b='x'" becomes "a==POS0 and b==\"x\"".
		whereClause=whereClause.replaceAll(":", "");
		whereClause = whereClause.replaceAll("(?<![<>!=])=(?!=)", "==");
		whereClause=whereClause.replaceAll("'", "\"");
		// '?' is swapped for '@' first so replaceFirst works on one marker. '@' has no special
		// meaning as a regex.
		whereClause=whereClause.replace('?', '@');
		
		// Numbering starts at 0, one replacement per mark.
		for(int i=0; whereClause.indexOf('@')>=0; i++){
			whereClause =whereClause.replaceFirst("@","POS"+i );
		}
		
		return whereClause;
		
	}
}
