package fr.brinelix.natorb.exceptions;

/**
 * Description : Exception liée à la création de la clause where.<br/>
 *
 */
public class WhereClauseBuildException extends WhereClauseException {
}
