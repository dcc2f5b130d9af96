package com.belbenix.lpvision

/**
 * The login reply's server block; the app reads none of its fields.
 */
class ServerInfo
