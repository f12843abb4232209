/*
 * JPA entity holding an assigned id and one date field. The date is stored as text: the named
 * converter turns the Date into a short string on write and back into a Date on read. The
 * class-level customizer adjusts the entity's mapping descriptor as well.
 */
package fr.brinelix.natorb.jpa;

import fr.brinelix.natorb.converters.NatEjb3DescriptorCustomizer;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

import org.eclipse.persistence.annotations.Convert;
import org.eclipse.persistence.annotations.Converter;
import org.eclipse.persistence.annotations.Customizer;

@Entity
@Customizer(NatEjb3DescriptorCustomizer.class)
public class Event {
    @Id
    private Long id;
    /**
     * The converter is declared and used on the same field. A yyyyMMdd value has exactly eight
     * characters, which is why the column is VARCHAR(8).
     */
    @Converter(name = "nsDate", converterClass = NsDateConverter.class)
    @Convert("nsDate")
    @Column(columnDefinition = "VARCHAR(8)")
    private Date day;

    public Event() {
    }

    /**
     * The primitive id is autoboxed into the Long key.
     */
    public Event(long id, Date day) {
        this.id = id;
        this.day = day;
    }

    public Date getDay() { return day; }
}
