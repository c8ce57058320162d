package com.adobe.air.validator;

/**
 * Validator of the 1.5.3 namespace: checked as the 1.5.2 one, and the first namespace for which
 * the migration grace period is in effect.
 */
public class ApplicationDescriptorValidator153 extends ApplicationDescriptorValidator152 {
  public boolean migrationGracePeriodInEffect() {
    return true;
  }
}
