package fr.brinelix.natorb.example;

import fr.brinelix.natorb.NatOrbSession;
import fr.brinelix.natorb.utils.NatOrbUtil;

/**
 * What an application does: configure a session, write rows in a transaction, read them back with
 * a query and a count. Run it with the README's example command.
 */
public class NatOrbExample {

    public static void main(String[] args) {
        NatOrbUtil.init("example/nat-orb.xml");

        NatOrbUtil.beginTransaction();
        NatOrbSession session = NatOrbUtil.getSession();
        session.insert(new Item(1, "Pen", 1.5));
        session.insert(new Item(2, "Notebook", 4.0));
        session.insert(new Item(3, "Eraser", 0.5));
        NatOrbUtil.commitTransaction();
        System.out.println("Wrote 3 items in session " + NatOrbUtil.getCurrentSessionName());

        for (Item item : session.executeOrbQuery(Item.class, "Item.price > 1", "Item.name")) {
            System.out.println("Read " + item.getId() + " " + item.getName() + " at " + item.getPrice());
        }
        System.out.println("Items costing more than 1: " + session.getCount(Item.class, "Item.price > 1")
                + " of " + session.getCount(Item.class));

        NatOrbUtil.terminate();
    }
}
