package com.afollestad.bridge;

/**
 * Compile stand-in for the Bridge HTTP library's Response, which no registry here serves. Only
 * the interfaces in tools/responseinterfaces name it, and nothing calls a member of it.
 */
public class Response {
}
