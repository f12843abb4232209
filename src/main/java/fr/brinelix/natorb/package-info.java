/**
 * Marks the whole fr.brinelix.natorb package with the NsCopyright annotation.
 */
@NsCopyright
package fr.brinelix.natorb;

import fr.natsystem.copyright.NsCopyright;
