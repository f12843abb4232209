/*
 * JDO entity with an application-assigned long key, stored in table BOOK. It is declared
 * detachable, so an instance can be detached and then used after loading. Title and pages have
 * getters and setters; published is set only through the constructor.
 */
package fr.brinelix.natorb.jdo;

import java.util.Date;

import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.PrimaryKey;

/** JDO entity, enhanced by the DataNucleus plugin at process-test-classes. */
@PersistenceCapable(identityType = IdentityType.APPLICATION, detachable = "true", table = "BOOK")
public class Book {
    /**
     * With application identity, the caller supplies the id, as the constructor does.
     */
    @PrimaryKey
    private long id;
    private String title;
    private int pages;
    private Date published;

    public Book() {
    }

    public Book(long id, String title, int pages, Date published) {
        this.id = id;
        this.title = title;
        this.pages = pages;
        this.published = published;
    }

    public long getId() { return id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getPages() { return pages; }
    public void setPages(int pages) { this.pages = pages; }
}
