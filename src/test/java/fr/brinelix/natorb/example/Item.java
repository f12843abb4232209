/*
 * Plain bean for the example's rows; the no-argument constructor and setters let the persistence
 * layer create and fill instances.
 */
package fr.brinelix.natorb.example;

/** A row of the example's shop, mapped by example/Item.hbm.xml. */
public class Item {
    private Long id;
    private String name;
    private double price;

    public Item() {
    }

    /**
     * Takes a primitive id, which is boxed into the Long field.
     */
    public Item(long id, String name, double price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
}
