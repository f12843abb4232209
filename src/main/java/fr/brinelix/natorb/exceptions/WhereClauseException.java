package fr.brinelix.natorb.exceptions;

/**
 * Description : Classe de base pour définir les exceptions
 * liées à la clause where<br/>
 *
 */
public class WhereClauseException extends NatOrbException {
}
