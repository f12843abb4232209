package fr.brinelix.natorb;

/**
 * Classe mère de toutes tables de persistance (les DTO doivent hériter de cette
 * classe)
 */
public abstract class NatOrbObject {

    /** The current session. */
    private NatOrbSession currentSession;

    /**
     * Insere une ligne dans NatOrbSession Appelle successivement beforeInsert() et
     * afterInsert() , evenements.
     * 
     * @param session
     *            the session
     * @throws OrbException
     *             the orb exception
     */

    public final void insert(NatOrbSession session) throws OrbException {

        // The order is fixed and the method is final, so subclasses customise only through the
        // hooks. If beforeInsert throws, nothing is written; if session.insert throws, afterInsert
        // is skipped.
        beforeInsert();
        session.insert(this);
        afterInsert();

    }

    /**
     * Update.
     * 
     * @param session
     *            the session
     * @throws OrbException
     *             the orb exception
     */
    // Met a jour la ligne d'une table
    public final void update(NatOrbSession session) throws OrbException {
        // Same ordering as insert: afterUpdate runs only when session.update returns normally.
        beforeUpdate();
        session.update(this);
        afterUpdate();

    }

    // Supprime la ligne d'une table
    /**
     * Delete.
     * 
     * @param session
     *            the session
     * @throws OrbException
     *             the orb exception
     */
    public final void delete(NatOrbSession session) throws OrbException {
        // Same ordering: afterDelete runs only when session.delete returns normally.
        beforeDelete();
        session.delete(this);
        afterDelete();

    }

    // Evenements geres par cette fonction.....................

    /**
     * After insert.
     */
    // Evenements d'insertion
    public void afterInsert() {

    }

    /**
     * Before insert.
     */
    public void beforeInsert() {

    }

    /**
     * After update.
     */
    // Evenements de mise a jour
    public void afterUpdate() {

    }

    /**
     * Before update.
     */
    public void beforeUpdate() {

    }

    /**
     * After delete.
     */
    // Evenements de suppression
    public void afterDelete() {

    }

    /**
     * Before delete.
     */
    public void beforeDelete() {

    }

    /**
     * Before get.
     */
    // Evenements de get
    public void beforeGet() {

    }

    /**
     * After get.
     */
    public void afterGet() {
    }

    /**
     * Gets the orb object.
     * 
     * @param session
     *            the session
     * @param id
     *            the id
     * @throws OrbException
     *             the orb exception
     * @return la ligne correspondant avec l'Id passe en parametre
     */
    // Recupere un objet NatOrbSet de la base de données avec son class et sa clé
    public final Object getOrbObject(NatOrbSession session, Object id) throws OrbException {
        beforeGet();
        // The lookup uses the runtime class of this object, so a subclass instance fetches rows of
        // its own type. Both hooks run on this receiver, never on the returned object.
        NatOrbObject myObject = session.getOrbObject(this.getClass(), id);
        afterGet();
        return myObject;
    }

}
