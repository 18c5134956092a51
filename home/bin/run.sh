#!/bin/sh
# Sample server home: stands in for the server's start script (backed up with the OS-specific files).
echo "The service-desk server is not part of this sample home."
