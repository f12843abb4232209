/**
 * Applies the NsCopyright annotation to the whole package, rather than to each class.
 */
@NsCopyright
package fr.brinelix.natorb.utils;

import fr.natsystem.copyright.NsCopyright;
