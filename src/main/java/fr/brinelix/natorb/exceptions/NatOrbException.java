package fr.brinelix.natorb.exceptions;

/**
 * Description : Classe de base pour définir les exceptions communes à tout utilisation de Nat ORB<br/>
 *
 */
public class NatOrbException extends Exception {
}
