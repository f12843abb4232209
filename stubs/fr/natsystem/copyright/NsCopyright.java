/*
 * Stand-in for the copyright annotation of the maker's framework, which no registry serves.
 * It only marks types and packages; an application supplies the real one.
 */
package fr.natsystem.copyright;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE, ElementType.PACKAGE })
public @interface NsCopyright {
}
