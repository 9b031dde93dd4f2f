package app.callbacks;
