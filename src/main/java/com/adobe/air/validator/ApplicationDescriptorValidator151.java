package com.adobe.air.validator;

/**
 * Validator of the 1.5.1 namespace: checked as the 1.5 one.
 */
public class ApplicationDescriptorValidator151 extends ApplicationDescriptorValidator15 {
}
