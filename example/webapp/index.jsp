<html><body>Hello</body></html>
