package com.daltetra.dip.security;

/**
 * The authentication context of a caller.
 */
public class AuthCtx {
}
