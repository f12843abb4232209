/*
 * EclipseLink descriptor customizer that marks each descriptor it is applied to as having a
 * multiple-table constraint dependency.
 */
package fr.brinelix.natorb.converters;

import org.eclipse.persistence.config.DescriptorCustomizer;
import org.eclipse.persistence.descriptors.ClassDescriptor;

public class NatEjb3DescriptorCustomizer implements DescriptorCustomizer {

	public void customize(ClassDescriptor descriptor) {
		descriptor.setHasMultipleTableConstraintDependecy(true);
	}

}
