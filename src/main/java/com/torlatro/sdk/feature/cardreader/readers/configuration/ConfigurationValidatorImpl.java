/*
 * Checks that a configuration payload's named commands contain every mandatory name. It returns
 * false at the first missing one, and true when all are present or the mandatory set is empty.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration;

import java.util.Map;
import java.util.Set;

public final class ConfigurationValidatorImpl implements ConfigurationValidator {

    public final Set<String> mandatoryNamedCommands;

    public ConfigurationValidatorImpl(final Set<String> mandatoryNamedCommands) {
        this.mandatoryNamedCommands = mandatoryNamedCommands;
    }

    @Override
    public boolean isValid(final ConfigPayload configuration) {
        for (final String mandatoryNamedCommand : mandatoryNamedCommands) {
            final Map<String, ?> namedCommands = configuration.getNamedCommands();
            // For mandatory {"a","b"} and named commands holding only "a", this returns false when
            // "b" is checked.
            if (!namedCommands.containsKey(mandatoryNamedCommand)) return false;
        }
        return true;
    }
}
