/*
 * JPA entity that extends NatOrbObject and has a field of each common kind: a primitive, a
 * wrapper, a timestamp, a Boolean, an enum and two many-to-one links, one of them to Person
 * itself. A named query selects people by exact name. Each of the eight before/after hooks appends
 * its own name to the static EVENTS list, so tests can read which hooks ran and in what order.
 */
package fr.brinelix.natorb.model;

import fr.brinelix.natorb.NatOrbObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/** Entity of the Hibernate, JPA and query-by-example tests; its hooks are recorded in EVENTS. */
@Entity
@NamedQuery(name = "Person.byName", query = "SELECT p FROM Person p WHERE p.name = :name")
public class Person extends NatOrbObject {
    /**
     * The list is static and shared by all instances, and nothing here clears it, so entries pile
     * up across tests unless a caller empties it.
     */
    public static final List<String> EVENTS = new ArrayList<String>();

    public enum Level { JUNIOR, SENIOR }

    @Id
    private Long id;
    private String name;
    private int age;
    /**
     * Unlike age, which defaults to 0, rank can be left null.
     */
    private Integer rank;
    private double salary;
    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date birth;
    private Boolean active;
    private Level level;
    @ManyToOne
    private City city;
    @ManyToOne
    private Person contactPerson;

    public Person() {
    }

    public Person(long id, String name, int age) {
        this.id = id;
        this.name = name;
        this.age = age;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
    public Integer getRank() { return rank; }
    public void setRank(Integer rank) { this.rank = rank; }
    public double getSalary() { return salary; }
    public void setSalary(double salary) { this.salary = salary; }
    public Date getBirth() { return birth; }
    public void setBirth(Date birth) { this.birth = birth; }
    public Boolean isActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public City getCity() { return city; }
    public void setCity(City city) { this.city = city; }

    /**
     * For example, an insert that fires both insert hooks leaves "beforeInsert" and then
     * "afterInsert" at the end of EVENTS.
     */
    public void beforeInsert() { EVENTS.add("beforeInsert"); }
    public void afterInsert() { EVENTS.add("afterInsert"); }
    public void beforeUpdate() { EVENTS.add("beforeUpdate"); }
    public void afterUpdate() { EVENTS.add("afterUpdate"); }
    public void beforeDelete() { EVENTS.add("beforeDelete"); }
    public void afterDelete() { EVENTS.add("afterDelete"); }
    public void beforeGet() { EVENTS.add("beforeGet"); }
    public void afterGet() { EVENTS.add("afterGet"); }
}
