package com.adobe.air.validator;

/**
 * Validator of the 1.5 namespace: checked as the 1.1 one.
 */
public class ApplicationDescriptorValidator15 extends ApplicationDescriptorValidator11 {
}
