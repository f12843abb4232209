/*
 * Tests WhereClauseBuilder, which builds a where clause from the set properties of example Person
 * objects and runs it on the current session. fill() stores three people once for the whole class.
 * found() runs the query, checks that executeCount agrees with the number of rows, and returns the
 * names in result order. The tests cover zero, empty and null exclusion, comparison operators,
 * ranges built from two examples, added properties, joins and stored clauses.
 */
package fr.brinelix.natorb;

import static org.junit.Assert.*;

import fr.brinelix.natorb.model.City;
import fr.brinelix.natorb.model.Person;
import fr.brinelix.natorb.utils.NatOrbUtil;
import fr.brinelix.natorb.utils.WhereClauseBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Query by example on a Hibernate session. */
public class WhereClauseBuilderTest {

    /** Ann 30 (Paris, rank 1, active), Bob 40 (Lyon, rank 2, inactive), Cid 50 (Paris, no rank, no birth). */
    @BeforeClass
    public static void fill() {
        // No terminate follows, so the committed rows stay for every test; only sessions are
        // closed after each test.
        NatOrbUtil.init("nat-orb.xml");
        NatOrbUtil.beginTransaction();
        NatOrbSession session = NatOrbUtil.getSession();
        City paris = new City(1, "Paris");
        City lyon = new City(2, "Lyon");
        session.insert(paris);
        session.insert(lyon);
        Person ann = HibernateSessionTest.person(1, "Ann", 30, 1000, paris);
        ann.setRank(1);
        ann.setActive(Boolean.TRUE);
        ann.setBirth(new GregorianCalendar(2000, 0, 1, 10, 0).getTime());
        Person bob = HibernateSessionTest.person(2, "Bob", 40, 2000, lyon);
        bob.setRank(2);
        bob.setActive(Boolean.FALSE);
        // Calendar months count from 0, so month 4 here matches the month of the born example in
        // operators().
        bob.setBirth(new GregorianCalendar(1990, 4, 5, 8, 30).getTime());
        bob.setLevel(Person.Level.SENIOR);
        session.insert(ann);
        session.insert(bob);
        session.insert(HibernateSessionTest.person(3, "Cid", 50, 3000, paris));
        NatOrbUtil.commitTransaction();
    }

    @After
    public void close() {
        // The data was committed in fill(), so closing sessions here keeps it for the next test.
        NatOrbUtil.closeAllSessions();
    }

    private static List<String> found(WhereClauseBuilder<Person> wcb) {
        List<String> names = new ArrayList<String>();
        Collection<Person> people = wcb.getQuery().execute();
        for (Person p : people) {
            names.add(p.getName());
        }
        // Every query is checked twice: its row list and its count query must agree.
        assertEquals(people.size(), wcb.executeCount());
        return names;
    }

    /**
     * Age is an int, so 0 means unset; it is skipped unless zeroes are kept, as are a null or
     * empty name by default.
     */
    private static Person example(String name, int age) {
        Person p = new Person();
        p.setName(name);
        p.setAge(age);
        return p;
    }

    @Test
    public void oneExampleAndItsExclusions() {
        WhereClauseBuilder<Person> wcb = new WhereClauseBuilder<Person>(example("Bob", 0));
        // Only name appears: age 0 and every other unset property drop out.
        assertEquals("Person.name = :name", wcb.getWhereClause());
        assertEquals("Person.name = Bob", wcb.getPopulatedWhereClause());
        assertEquals(Arrays.asList("Bob"), found(wcb));

        wcb = new WhereClauseBuilder<Person>(example("Bob", 0));
        // With zeroes kept, age = 0 is added and no one matches.
        wcb.excludeZeroes(false);
        assertEquals(0, wcb.executeCount());
        wcb = new WhereClauseBuilder<Person>(example("", 30));
        assertEquals(Arrays.asList("Ann"), found(wcb));
        wcb = new WhereClauseBuilder<Person>(example("", 30));
        // Keeping empty strings, for all properties here or for name alone below, adds name = ''
        // and no one matches.
        wcb.excludeEmptyString(false);
        assertEquals(0, wcb.executeCount());
        wcb = new WhereClauseBuilder<Person>(example("", 30));
        wcb.excludeEmptyString("name", false);
        assertEquals(0, wcb.executeCount());
        wcb = new WhereClauseBuilder<Person>(example("Bob", 0));
        wcb.excludeZeroes("age", false);
        assertEquals(0, wcb.executeCount());

        wcb = new WhereClauseBuilder<Person>(example("Cid", 0));
        // Keeping nulls compares every unset property with null; with id and city excluded, only
        // Cid has nulls wherever the example does.
        wcb.excludeNulls(false);
        wcb.excludeProperty("id");
        wcb.excludeProperty("city");
        assertEquals(Arrays.asList("Cid"), found(wcb));
        wcb = new WhereClauseBuilder<Person>(example(null, 0));
        // Keeps nulls for rank alone, so only "rank is null" applies, which matches Cid.
        wcb.excludeNull("rank", false);
        assertEquals(Arrays.asList("Cid"), found(wcb));
    }

    @Test
    public void operators() {
        WhereClauseBuilder<Person> wcb = new WhereClauseBuilder<Person>(example("A", 0));
        // LIKE adds a trailing %, so "A" matches Ann.
        wcb.enableLike("name");
        assertEquals(Arrays.asList("Ann"), found(wcb));
        assertEquals("Person.name LIKE A%", wcb.getPopulatedWhereClause());
        wcb = new WhereClauseBuilder<Person>(example("B", 0));
        wcb.enableLikeStrings(true);
        assertEquals(Arrays.asList("Bob"), found(wcb));
        wcb = new WhereClauseBuilder<Person>(example("cid", 0));
        wcb.ignoreCase("name");
        assertEquals(Arrays.asList("Cid"), found(wcb));
        wcb = new WhereClauseBuilder<Person>(example("Bob", 0));
        // With operator NONE the property is still compared with =.
        wcb.setOperator("name", WhereClauseBuilder.NONE);
        assertEquals(Arrays.asList("Bob"), found(wcb));
        assertEquals("Person.name = Bob", wcb.getPopulatedWhereClause());

        wcb = new WhereClauseBuilder<Person>(example(null, 40));
        // The bound is included: age 40 returns Bob at 40 as well as Cid at 50.
        wcb.greaterThan("age");
        assertEquals(Arrays.asList("Bob", "Cid"), found(wcb));
        Person poorer = example(null, 0);
        poorer.setSalary(2000);
        wcb = new WhereClauseBuilder<Person>(poorer);
        // Inclusive as well: salary 2000 returns Ann at 1000 and Bob at 2000.
        wcb.lesserThan("salary");
        assertEquals(Arrays.asList("Ann", "Bob"), found(wcb));

        // The first example gives the lower bound and the second the upper: ages 35 to 55 match
        // Bob at 40 and Cid at 50.
        wcb = new WhereClauseBuilder<Person>(example(null, 35), example(null, 55));
        wcb.betweenValues("age");
        assertEquals(Arrays.asList("Bob", "Cid"), found(wcb));
        Person low = example(null, 0);
        low.setRank(2);
        // The second example sets no rank, so only the lower bound 2 applies and Bob matches.
        wcb = new WhereClauseBuilder<Person>(low, example(null, 0));
        wcb.betweenValuesOrGreaterThan("rank");
        assertEquals(Arrays.asList("Bob"), found(wcb));
        // With only an upper bound of 2, Ann (1) and Bob (2) match, while Cid's null rank does
        // not.
        wcb = new WhereClauseBuilder<Person>(example(null, 0), low);
        wcb.betweenValues("rank");
        assertEquals(Arrays.asList("Ann", "Bob"), found(wcb));
        // Both salaries are 0, so no bound applies and all 3 rows match.
        wcb = new WhereClauseBuilder<Person>(example(null, 0), example(null, 0));
        wcb.betweenValues("salary");
        assertEquals(3, wcb.executeCount());

        wcb = new WhereClauseBuilder<Person>(example(null, 0));
        wcb.setNotNull("birth");
        assertEquals(Arrays.asList("Ann", "Bob"), found(wcb));
        wcb = new WhereClauseBuilder<Person>(example(null, 0));
        wcb.setOperator("rank", WhereClauseBuilder.ISNULL);
        assertEquals(Arrays.asList("Cid"), found(wcb));
        wcb = new WhereClauseBuilder<Person>(example("Bob", 30));
        wcb.excludeProperty("name");
        assertEquals(Arrays.asList("Ann"), found(wcb));

        Person born = example(null, 0);
        born.setBirth(new GregorianCalendar(1990, 4, 5).getTime());
        // Bob matches even though his stored birth has a time of day and the example's does not;
        // enabling LIKE or ignoring case on the date does not change the result.
        assertEquals(Arrays.asList("Bob"), found(new WhereClauseBuilder<Person>(born)));
        wcb = new WhereClauseBuilder<Person>(born);
        wcb.enableLikeStrings(true);
        assertEquals(Arrays.asList("Bob"), found(wcb));
        wcb = new WhereClauseBuilder<Person>(born);
        wcb.ignoreCase("birth");
        assertEquals(Arrays.asList("Bob"), found(wcb));
        Person senior = example(null, 0);
        // An enum value is matched too: only Bob is SENIOR.
        senior.setLevel(Person.Level.SENIOR);
        assertEquals(Arrays.asList("Bob"), found(new WhereClauseBuilder<Person>(senior)));
    }

    @Test
    public void booleanReadThroughIsGetter() {
        Person inactive = example(null, 0);
        inactive.setActive(Boolean.FALSE);
        WhereClauseBuilder<Person> wcb = new WhereClauseBuilder<Person>(inactive);
        // The Boolean false is kept in the clause, not dropped as unset.
        assertEquals("Person.active = :active", wcb.getWhereClause());
        assertEquals(Arrays.asList("Bob"), found(wcb));
    }

    @Test
    public void addedPropertiesJoinsAndStoredClause() {
        WhereClauseBuilder<Person> wcb = new WhereClauseBuilder<Person>(example(null, 0));
        // A dotted path reaches the related City; ordering by name descending gives Cid before
        // Ann.
        wcb.addProperty("city.name", "Paris");
        wcb.setOrderBy("Person.name desc");
        assertEquals(Arrays.asList("Cid", "Ann"), found(wcb));
        wcb.addProperty("city", 1L);
        // The populated clause lists city before city.name, although city was added later.
        assertEquals("Person.city = 1 and Person.city.name = Paris", wcb.getPopulatedWhereClause());
        wcb = new WhereClauseBuilder<Person>(example(null, 0));
        // Adding a property with a null value matches rows where rank is null: Cid.
        wcb.addProperty("rank", null);
        assertEquals(Arrays.asList("Cid"), found(wcb));

        Person lyonnais = example(null, 0);
        lyonnais.setCity(new City(9, "Lyon"));
        wcb = new WhereClauseBuilder<Person>(lyonnais);
        // The example city has id 9, which is not stored; Lyon still matches because only its name
        // is copied into the properties under "city.name".
        wcb.setPropertyFromManyToOne("city", "name", WhereClauseBuilder.EQUAL);
        wcb.setJoin("Person.city");
        assertEquals("Lyon", wcb.getQuery().execute().iterator().next().getCity().getName());
        assertEquals("Lyon", wcb.getProperties().get("city.name"));

        wcb = new WhereClauseBuilder<Person>(example(null, 0));
        // With an order and an empty second argument, the query still returns all 3 rows.
        assertEquals(3, wcb.getQuery("Person.age desc", "").execute().size());
        // A stored clause replaces the built one until resetWhereClause brings the built clause
        // back.
        wcb.setStoredWhereClause("Person.age > 45");
        assertEquals("Person.age > 45", wcb.getWhereClause());
        assertEquals(Arrays.asList("Cid"), found(wcb));
        wcb.resetWhereClause();
        assertEquals(3, wcb.executeCount());
    }
}
